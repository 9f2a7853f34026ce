// Stand-in for the mail server's ZimbraException, written from its callers in this library.
package org.openzal.zal.exceptions;

/**
 * Unchecked failure of a mail-server call: a missing mailbox, item or volume, or malformed
 * metadata text.
 */
public class ZimbraException extends RuntimeException
{
   public ZimbraException(String message)
   {
      super(message);
   }

   public ZimbraException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
