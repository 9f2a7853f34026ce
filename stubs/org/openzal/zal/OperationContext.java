// Stand-in for the mail server's OperationContext, written from its callers in this library.
package org.openzal.zal;

/**
 * The authority a mailbox call runs with. Only a mailbox's own admin context is accepted by its
 * lookups.
 */
public class OperationContext
{
   private final Mailbox mMailbox;

   OperationContext(Mailbox mailbox)
   {
      mMailbox = mailbox;
   }

   Mailbox getMailbox()
   {
      return mMailbox;
   }
}
