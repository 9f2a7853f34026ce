/*
 * Holds the location and identity of one stored blob: the mailbox, the item with its revision, the
 * volume id, the size and the digest, all fixed at construction. getBlobPath turns this into a vfs
 * File by asking the given StoreAccessorProvider for the accessor of the blob's volume and passing
 * it the mailbox and item data.
 */
package com.jalretia.lib.vfs;

import org.openzal.zal.MailboxData;
import org.openzal.zal.exceptions.ZimbraException;

public class BlobInfo
{
   private final MailboxData mMailboxData;
   private final ItemData    mItemData;
   private final long        mSize;
   private final String      mVolumeId;
   private final String      mBlobDigest;

   public MailboxData getMailboxData()
   {
      return mMailboxData;
   }

   public ItemData getItemData()
   {
      return mItemData;
   }

   public int getRevision()
   {
      return mItemData.getRevision();
   }

   public String getVolumeId()
   {
      return mVolumeId;
   }

   public String getBlobDigest()
   {
      return mBlobDigest;
   }

   public long getSize()
   {
      return mSize;
   }

   public File getBlobPath(StoreAccessorProvider storeAccessorProvider) throws ZimbraException
   {
      return storeAccessorProvider.get(mVolumeId).getVfsFile(mMailboxData, mItemData);
   }

   public BlobInfo(MailboxData mailboxData, int itemId, int revision, String volumeId, long size, String blobDigest)
   {
      mMailboxData = mailboxData;
      mSize = size;
      // Wraps the bare id and revision in item data, so getRevision behaves the same for both
      // constructors.
      mItemData = new ZimbraItemData(itemId, revision);
      mVolumeId = volumeId;
      mBlobDigest = blobDigest;
   }

   public BlobInfo(MailboxData mailboxData, ItemData itemData, String volumeId, long size, String blobDigest)
   {
      mMailboxData = mailboxData;
      mItemData = itemData;
      mSize = size;
      mVolumeId = volumeId;
      mBlobDigest = blobDigest;
   }
}
