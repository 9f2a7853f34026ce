// Stand-in for the OpenIO SDS client library's ObjectNotFoundException, written from its callers in this library.
package io.openio.sds.exceptions;

/**
 * The object is not in its container.
 */
public class ObjectNotFoundException extends RuntimeException
{
   public ObjectNotFoundException(String message)
   {
      super(message);
   }
}
