// Stand-in for the OpenIO SDS client library's ObjectInfo, written from its callers in this library.
package io.openio.sds.models;

/**
 * What the store reports about one object. The version is the time of its last upload, in
 * milliseconds; deleted marks an object the store keeps only as deleted.
 */
public class ObjectInfo
{
   private final OioUrl mUrl;
   private final long mSize;
   private final long mVersion;
   private final boolean mDeleted;

   public ObjectInfo(OioUrl url, long size, long version, boolean deleted)
   {
      mUrl = url;
      mSize = size;
      mVersion = version;
      mDeleted = deleted;
   }

   public OioUrl url()
   {
      return mUrl;
   }

   public long size()
   {
      return mSize;
   }

   public long version()
   {
      return mVersion;
   }

   public boolean deleted()
   {
      return mDeleted;
   }
}
