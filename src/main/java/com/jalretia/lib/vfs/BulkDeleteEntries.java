/*
 * Collects delete entries keyed by their path, so adding an entry whose path is already present
 * replaces the earlier one. Read methods work on a copy of the map, but the entries themselves are
 * shared. Messages set through setMessages, or through addAll with a message, therefore change
 * those same entry objects wherever else they are held. setMessage instead swaps in a new entry
 * made by withMessage.
 */
package com.jalretia.lib.vfs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class BulkDeleteEntries
{
   private final Map<String, BulkDeleteEntry> map;

   public BulkDeleteEntries()
   {
      this(new HashMap<>());
   }

   public BulkDeleteEntries(Map<String, BulkDeleteEntry> map)
   {
      // The given map is kept, not copied, so later changes the caller makes to it show through.
      this.map = map;
   }

   public Map<String, BulkDeleteEntry> getMap()
   {
      // Returns a shallow copy; changing it does not change this collection.
      return new HashMap<>(map);
   }

   public BulkDeleteEntries add(BulkDeleteEntry entry)
   {
      map.put(entry.getPath(), entry);
      return this;
   }

   public BulkDeleteEntry getBulkDeleteEntry(String key)
   {
      return getMap().get(key);
   }

   public void remove(String key)
   {
      map.remove(key);
   }

   public void setMessage(String key, String message)
   {
      // Does nothing when the key is absent.
      BulkDeleteEntry old = getMap().get(key);
      if (old != null) {
         map.put(key, old.withMessage(message));
      }
   }

   public BulkDeleteEntries setMessages(String message)
   {
      Iterator<BulkDeleteEntry> iterator = entryIterator();
      while (iterator.hasNext()) {
         iterator.next().setMessage(message);
      }
      return this;
   }

   public Iterator<BulkDeleteEntry> entryIterator()
   {
      // Iterates a copy, so removing through the iterator leaves this collection unchanged.
      return getMap().values().iterator();
   }

   public int size()
   {
      return getMap().size();
   }

   public BulkDeleteEntries addAll(BulkDeleteEntries entries)
   {
      return addAll(entries, null);
   }

   public BulkDeleteEntries addAll(BulkDeleteEntries entries, String message)
   {
      Iterator<BulkDeleteEntry> entryIterator = entries.entryIterator();
      while (entryIterator.hasNext()) {
         BulkDeleteEntry entry = entryIterator.next();
         if (message != null) {
            map.put(entry.getPath(), entry.setMessage(message));
         } else {
            map.put(entry.getPath(), entry);
         }
      }

      return this;
   }

   public boolean has(String normalizedPath)
   {
      return getMap().containsKey(normalizedPath);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      BulkDeleteEntries that = (BulkDeleteEntries) o;
      return map.equals(that.map);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(map);
   }
}
