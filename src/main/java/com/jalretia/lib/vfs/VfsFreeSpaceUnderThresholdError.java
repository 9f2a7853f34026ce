/*
 * Error for free space below a threshold; both numbers go into its details as decimal text.
 */
package com.jalretia.lib.vfs;

public class VfsFreeSpaceUnderThresholdError extends VfsError
{
   public VfsFreeSpaceUnderThresholdError(long threshold, long available)
   {
      super(ErrorCodes.FREE_SPACE_UNDER_THRESHOLD);
      setDetail("threshold", String.valueOf(threshold));
      setDetail("available", String.valueOf(available));
   }
}
