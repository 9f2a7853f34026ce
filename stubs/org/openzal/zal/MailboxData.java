// Stand-in for the mail server's MailboxData, written from its callers in this library.
package org.openzal.zal;

/**
 * The identity of a mailbox: its numeric id and the id of the account that owns it, which may be
 * null.
 */
public class MailboxData
{
   private final int    mId;
   private final String mAccountId;

   public MailboxData(int id, String accountId)
   {
      mId = id;
      mAccountId = accountId;
   }

   public int getId()
   {
      return mId;
   }

   public String getAccountId()
   {
      return mAccountId;
   }
}
