// Stand-in for the OpenIO SDS client library's Settings, written from its callers in this library.
package io.openio.sds;

/**
 * Where a client finds the store.
 */
public class Settings
{
   private final ProxySettings mProxy = new ProxySettings();

   public ProxySettings proxy()
   {
      return mProxy;
   }

   /**
    * The proxy's url ("http://host:port") and the namespace it serves.
    */
   public static class ProxySettings
   {
      private String mNs;
      private String mUrl;
      private String mEcd;

      public ProxySettings ns(String ns)
      {
         mNs = ns;
         return this;
      }

      public String ns()
      {
         return mNs;
      }

      public ProxySettings url(String url)
      {
         mUrl = url;
         return this;
      }

      public String url()
      {
         return mUrl;
      }

      /**
       * The erasure-coding service's url. The stand-in server keeps whole objects, so the client
       * only keeps it.
       */
      public ProxySettings ecd(String ecd)
      {
         mEcd = ecd;
         return this;
      }
   }
}
