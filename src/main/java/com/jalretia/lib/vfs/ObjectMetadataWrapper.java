package com.jalretia.lib.vfs;

/**
 * What an object store reports about one object.
 */
public interface ObjectMetadataWrapper
{
   boolean exists();

   long getContentLength();

   long getLastModifiedTime();

   String getStorageClass();
}
