// Stand-in for the mail server's mail item, written from its callers in this library.
package org.openzal.zal;

/**
 * A mail item: its id inside its mailbox and its type.
 */
public class Item
{
   /**
    * The type a lookup passes to accept an item of any type.
    */
   public static final byte TYPE_UNKNOWN = -1;

   private final int  mId;
   private final byte mType;

   public Item(int id, byte type)
   {
      mId = id;
      mType = type;
   }

   public int getId()
   {
      return mId;
   }

   public byte getType()
   {
      return mType;
   }
}
