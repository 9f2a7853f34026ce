package com.jalretia.lib.vfs;

import org.openzal.zal.MailboxData;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Maps an item's blob to its place in one volume's store. The library's caller implements it.
 */
public interface StoreAccessor
{
   AbsolutePath buildPath(MailboxData mailboxData, ItemData itemData) throws ZimbraException;

   File getVfsFile(MailboxData mailboxData, ItemData itemData) throws ZimbraException;

   String getVolumeId();
}
