package com.jalretia.lib.vfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Keeps what an object store client learnt about its objects. Built without a time, an entry stays
 * until invalidated; with one, it expires that many milliseconds after it was put.
 */
public class ObjectStorageClientCache<K, V>
{
   private static class Entry<V>
   {
      final V    mValue;
      final long mPutTime;

      Entry(V value)
      {
         mValue = value;
         mPutTime = System.currentTimeMillis();
      }
   }

   private final Map<K, Entry<V>> mEntries = new ConcurrentHashMap<>();
   private final ReentrantLock    mLock = new ReentrantLock();
   private final long             mExpireAfterMs;

   public ObjectStorageClientCache()
   {
      this(-1L);
   }

   public ObjectStorageClientCache(long expireAfterMs)
   {
      mExpireAfterMs = expireAfterMs;
   }

   private V valueOf(K key)
   {
      Entry<V> entry = mEntries.get(key);
      if (entry == null)
      {
         return null;
      }
      if (mExpireAfterMs >= 0 && System.currentTimeMillis() - entry.mPutTime > mExpireAfterMs)
      {
         mEntries.remove(key, entry);
         return null;
      }
      return entry.mValue;
   }

   /**
    * The cached value, or the loader's, which is kept. An exception from the loader passes through
    * as it is.
    */
   public V get(K key, Supplier<V> loader)
   {
      V value = valueOf(key);
      if (value == null)
      {
         value = loader.get();
         put(key, value);
      }
      return value;
   }

   public void put(K key, V value)
   {
      mEntries.put(key, new Entry<>(value));
   }

   public void invalidate(K key)
   {
      mEntries.remove(key);
   }

   public void invalidateAll()
   {
      mEntries.clear();
   }

   public boolean isPresent(K key)
   {
      return valueOf(key) != null;
   }

   public void lock()
   {
      mLock.lock();
   }

   public void unlock()
   {
      mLock.unlock();
   }

   /**
    * Runs action over every entry that has not expired.
    */
   public void exec(BiConsumer<K, V> action)
   {
      for (K key : mEntries.keySet())
      {
         V value = valueOf(key);
         if (value != null)
         {
            action.accept(key, value);
         }
      }
   }
}
