// Stand-in for the OpenIO SDS client library's OioUrl, written from its callers in this library.
package io.openio.sds.models;

/**
 * Names a container of an account, or an object in it.
 */
public class OioUrl
{
   private final String mAccount;
   private final String mContainer;
   private final String mObject;

   private OioUrl(String account, String container, String object)
   {
      mAccount = account;
      mContainer = container;
      mObject = object;
   }

   public static OioUrl url(String account, String container)
   {
      return new OioUrl(account, container, null);
   }

   public static OioUrl url(String account, String container, String object)
   {
      return new OioUrl(account, container, object);
   }

   public String account()
   {
      return mAccount;
   }

   public String container()
   {
      return mContainer;
   }

   /**
    * Null for a container's url.
    */
   public String object()
   {
      return mObject;
   }
}
