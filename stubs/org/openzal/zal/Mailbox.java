// Stand-in for the mail server's Mailbox, written from its callers in this library.
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mailbox holding items and a dumpster of deleted items, found by its id among the mailboxes
 * registered in this process.
 */
public class Mailbox
{
   private static final Map<Integer, Mailbox> sMailboxes = new ConcurrentHashMap<>();

   private final int                 mId;
   private final Map<Integer, Item> mItems    = new ConcurrentHashMap<>();
   private final Map<Integer, Item> mDumpster = new ConcurrentHashMap<>();

   public Mailbox(int id)
   {
      mId = id;
   }

   public int getId()
   {
      return mId;
   }

   /**
    * Makes the mailbox known to getById, replacing one with the same id.
    */
   public static Mailbox register(Mailbox mailbox)
   {
      sMailboxes.put(mailbox.getId(), mailbox);
      return mailbox;
   }

   public static Mailbox getById(int id) throws ZimbraException
   {
      Mailbox mailbox = sMailboxes.get(id);
      if (mailbox == null)
      {
         throw new ZimbraException("No such mailbox: " + id);
      }
      return mailbox;
   }

   public Mailbox addItem(Item item)
   {
      mItems.put(item.getId(), item);
      return this;
   }

   public Mailbox addToDumpster(Item item)
   {
      mDumpster.put(item.getId(), item);
      return this;
   }

   public OperationContext newZimbraAdminContext()
   {
      return new OperationContext(this);
   }

   /**
    * Type -1 accepts an item of any type; another type must match the item's.
    */
   public Item getItemById(OperationContext context, int id, byte type) throws ZimbraException
   {
      return find(mItems, context, id, type, "mailbox ");
   }

   public Item getItemByIdFromDumpster(OperationContext context, int id, byte type) throws ZimbraException
   {
      return find(mDumpster, context, id, type, "dumpster of mailbox ");
   }

   private Item find(Map<Integer, Item> items, OperationContext context, int id, byte type, String where)
   {
      if (context == null || context.getMailbox() != this)
      {
         throw new ZimbraException("The operation context does not belong to mailbox " + mId);
      }
      Item item = items.get(id);
      if (item == null || (type != Item.TYPE_UNKNOWN && item.getType() != type))
      {
         throw new ZimbraException("No such item " + id + " in the " + where + mId);
      }
      return item;
   }
}
