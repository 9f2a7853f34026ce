// Stand-in for the OpenIO SDS client library's OioSystemException, written from its callers in this library.
package io.openio.sds.exceptions;

/**
 * A store failure; the message starts with the status in parentheses, e.g. "(409) Container not
 * empty".
 */
public class OioSystemException extends RuntimeException
{
   public OioSystemException(String message)
   {
      super(message);
   }

   public OioSystemException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
