// Stand-in for the OpenIO SDS client library's ContainerExistException, written from its callers in this library.
package io.openio.sds.exceptions;

/**
 * The container to create is already in the account.
 */
public class ContainerExistException extends RuntimeException
{
   public ContainerExistException(String message)
   {
      super(message);
   }
}
