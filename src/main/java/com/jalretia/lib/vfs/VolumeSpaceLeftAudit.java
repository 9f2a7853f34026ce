/*
 * Contract for holding and refreshing a volume's free space and for checks that may throw
 * VfsFreeSpaceUnderThresholdError, with or without a planned write size.
 */
package com.jalretia.lib.vfs;

public interface VolumeSpaceLeftAudit {

  void setCurrentFreeSpace(long freeSpace);

  void checkSpaceLeft() throws VfsFreeSpaceUnderThresholdError;

  void checkSpaceLeft(long sizeOfWrite) throws VfsFreeSpaceUnderThresholdError;

  void updateCurrentFreeSpace();

  long getCurrentFreeSpace();
}
