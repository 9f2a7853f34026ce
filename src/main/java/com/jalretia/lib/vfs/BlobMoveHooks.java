/*
 * Callbacks receiving a moved blob's new path, given either blob info or item data.
 */
package com.jalretia.lib.vfs;

import org.openzal.zal.Mailbox;

public interface BlobMoveHooks
{
   void moved(Mailbox zimbraMailbox, String newPath, AbstractBlobInfo blobInfo);
   void moved(Mailbox zimbraMailbox, String newPath, ItemData itemData);
}
