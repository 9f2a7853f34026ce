/*
 * Error for an item whose size and digest could not be worked out. Its details name the item's id,
 * its revision, the volume and the owner, the last under mboxID.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ZxError;

public class UnableToCalculateSizeAndDigestForItemError extends ZxError
{
   public UnableToCalculateSizeAndDigestForItemError(ItemData itemData, String volumeId, String owner)
   {
      super(ErrorCodes.UNABLE_TO_CALCULATE_SIZE_AND_DIGEST_FOR_ITEM);
      setDetail("itemID", itemData.getStringId());
      setDetail("revision", String.valueOf(itemData.getRevision()));
      setDetail("volumeID", volumeId);
      setDetail("mboxID", owner);
   }
}
