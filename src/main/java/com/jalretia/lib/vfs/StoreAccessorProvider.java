package com.jalretia.lib.vfs;

/**
 * Gives the store accessor of a volume. The library's caller implements it.
 */
public interface StoreAccessorProvider
{
   StoreAccessor get(String volumeId);
}
