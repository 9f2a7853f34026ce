// Stand-in for the OpenIO SDS client library's ListOptions, written from its callers in this library.
package io.openio.sds.models;

/**
 * What a container listing returns: at most limit objects named after marker and starting with
 * prefix. With a delimiter, names holding it after the prefix are cut after it and returned once
 * as prefixes. Unset options are null.
 */
public class ListOptions
{
   private Integer mLimit;
   private String mPrefix;
   private String mMarker;
   private String mDelimiter;

   public ListOptions limit(int limit)
   {
      mLimit = limit;
      return this;
   }

   public Integer limit()
   {
      return mLimit;
   }

   public ListOptions prefix(String prefix)
   {
      mPrefix = prefix;
      return this;
   }

   public String prefix()
   {
      return mPrefix;
   }

   public ListOptions marker(String marker)
   {
      mMarker = marker;
      return this;
   }

   public String marker()
   {
      return mMarker;
   }

   public ListOptions delimiter(String delimiter)
   {
      mDelimiter = delimiter;
      return this;
   }

   public String delimiter()
   {
      return mDelimiter;
   }
}
