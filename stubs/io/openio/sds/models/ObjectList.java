// Stand-in for the OpenIO SDS client library's ObjectList, written from its callers in this library.
package io.openio.sds.models;

import java.util.List;

/**
 * One page of a container listing. Truncated means more names follow the last object.
 */
public class ObjectList
{
   private final boolean mTruncated;
   private final List<String> mPrefixes;
   private final List<ObjectView> mObjects;

   public ObjectList(boolean truncated, List<String> prefixes, List<ObjectView> objects)
   {
      mTruncated = truncated;
      mPrefixes = prefixes;
      mObjects = objects;
   }

   public boolean truncated()
   {
      return mTruncated;
   }

   public List<String> prefixes()
   {
      return mPrefixes;
   }

   public List<ObjectView> objects()
   {
      return mObjects;
   }

   /**
    * One listed object.
    */
   public static class ObjectView
   {
      private final String mName;

      public ObjectView(String name)
      {
         mName = name;
      }

      public String name()
      {
         return mName;
      }
   }
}
