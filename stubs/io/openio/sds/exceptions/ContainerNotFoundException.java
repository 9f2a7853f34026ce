// Stand-in for the OpenIO SDS client library's ContainerNotFoundException, written from its callers in this library.
package io.openio.sds.exceptions;

/**
 * The container is not in the account.
 */
public class ContainerNotFoundException extends RuntimeException
{
   public ContainerNotFoundException(String message)
   {
      super(message);
   }
}
