package com.jalretia.lib.vfs;

/**
 * Value type of futures that complete with null.
 */
public final class Null
{
   private Null()
   {
   }
}
