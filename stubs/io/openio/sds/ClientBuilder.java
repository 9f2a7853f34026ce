// Stand-in for the OpenIO SDS client library's ClientBuilder, written from its callers in this library.
package io.openio.sds;

public class ClientBuilder
{
   public static Client newClient(Settings settings)
   {
      return new Client(settings);
   }
}
