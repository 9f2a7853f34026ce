package com.jalretia.lib.vfs;

/**
 * What a closed reader reports: the bytes it handled.
 */
public class IoStats
{
   private final long mBytes;

   public IoStats(long bytes)
   {
      mBytes = bytes;
   }
}
