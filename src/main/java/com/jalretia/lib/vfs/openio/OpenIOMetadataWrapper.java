/*
 * Adapts an SDK ObjectInfo to the storage-neutral metadata interface: existence is the negated
 * deleted flag, length is its size, last-modified is its version value, and storage class is
 * always null.
 */
package com.jalretia.lib.vfs.openio;

import com.jalretia.lib.vfs.ObjectMetadataWrapper;

import io.openio.sds.models.ObjectInfo;

public class OpenIOMetadataWrapper implements ObjectMetadataWrapper {
   private final ObjectInfo objectInfo;
   
   public OpenIOMetadataWrapper(ObjectInfo objectInfo) {
      this.objectInfo = objectInfo;
   }

   @Override
   public boolean exists() {
      return !objectInfo.deleted();
   }

   @Override
   public long getContentLength() {
      return objectInfo.size();
   }

   @Override
   public long getLastModifiedTime() {
      return objectInfo.version();
   }

   @Override
   public String getStorageClass() {
      return null;
   }
   
   public ObjectInfo getLowLevelMetadata() {
      return objectInfo;
   }
}
