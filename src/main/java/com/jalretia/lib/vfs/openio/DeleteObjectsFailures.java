/*
 * Collects the entries that a bulk delete could not remove, each marked as failed with a message,
 * so that a single exception carries every failure; add and addAll return the same instance so
 * calls can be chained.
 */
package com.jalretia.lib.vfs.openio;

import com.jalretia.lib.vfs.BulkDeleteEntries;
import com.jalretia.lib.vfs.BulkDeleteEntry;

public class DeleteObjectsFailures extends Exception {
   private final BulkDeleteEntries mFailures;
   
   public DeleteObjectsFailures() {
      mFailures = new BulkDeleteEntries();
   }

   public DeleteObjectsFailures add(String entry, String message) {
      mFailures.add(new BulkDeleteEntry(entry, false, message));
      return this;
   }
   
   public BulkDeleteEntries getFailures() {
      return mFailures;
   }
   
   public DeleteObjectsFailures addAll(BulkDeleteEntries failures) {
      mFailures.addAll(failures);
      return this;
   }
}
