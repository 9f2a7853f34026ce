/*
 * Checks the small value types of the VFS package: the BulkDeleteEntries collection keyed by path,
 * WriteInfoImpl lengths and digests, the BlobCompression lookups, and the messages of the VFS
 * error types. Each test builds these values directly and asserts on their getters, their equality
 * and the exceptions they throw.
 */
package com.jalretia.lib.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class VfsValuesTest
{
   @Test
   void bulkDeleteEntriesKeepOneEntryPerPathAndCarryMessages()
   {
      BulkDeleteEntries entries = new BulkDeleteEntries()
         .add(new BulkDeleteEntry("/a", false))
         .add(new BulkDeleteEntry("/b", true));
      entries.setMessage("/a", "denied");
      // setMessage on a path that is not in the collection is ignored and adds no entry.
      entries.setMessage("/missing", "ignored");
      assertEquals("denied", entries.getBulkDeleteEntry("/a").getMessage());
      assertFalse(entries.has("/missing"));

      // setMessages puts the same message on every entry.
      entries.setMessages("all");
      assertEquals("all", entries.getBulkDeleteEntry("/b").getMessage());

      BulkDeleteEntries other = new BulkDeleteEntries().add(new BulkDeleteEntry("/a", false, "again"));
      // addAll with a message gives the added entries that message, as the source's own /a entry
      // shows, and keeps one entry per path, so /a is not duplicated and the size stays 2.
      entries.addAll(other, "merged");
      assertEquals(2, entries.size());
      assertEquals("merged", other.getBulkDeleteEntry("/a").getMessage());
      entries.remove("/b");
      // Equality compares the entries together with their messages.
      assertEquals(new BulkDeleteEntries().add(new BulkDeleteEntry("/a", false, "merged")), entries);

      BulkDeleteEntry entry = new BulkDeleteEntry("/c", false);
      // withMessage gives an entry that is not equal to the original, and the original still
      // carries no message.
      assertNotEquals(entry, entry.withMessage("m"));
      assertFalse(entry.hasMessage());

      DeleteObjectsFailures failures = new DeleteObjectsFailures().add("/x", "busy");
      assertEquals("busy", failures.getFailures().getBulkDeleteEntry("/x").getMessage());
   }

   @Test
   void writeInfoLengthsAndDigests()
   {
      WriteInfo info = new WriteInfoImpl(10);
      assertEquals(10, info.getLengthBeforeCompression());
      info.setLengthBeforeCompression(30);
      // Setting a length before compression of 30 on an info built with 10 makes it report
      // compression.
      assertTrue(info.isCompressed());
      assertEquals(30, info.getLengthBeforeCompression());
      assertFalse(info.hasDigest());
      // Asking for a digest before any are set throws UnsupportedOperationException instead of
      // returning null.
      assertThrows(UnsupportedOperationException.class, () -> info.getDigest("SHA-256"));
      info.setDigests(Collections.singletonMap("SHA-256", "d"));
      assertEquals("d", info.getDigest("SHA-256"));
      assertNotEquals(new WriteInfoImpl(10), info);

      // fromShort and fromName reverse toShort and the lower-case name; unknown values throw
      // UnsupportedOperationException.
      assertEquals(BlobCompression.GZIP, BlobCompression.fromShort(BlobCompression.GZIP.toShort()));
      assertEquals(BlobCompression.NO_COMPRESSION, BlobCompression.fromName("no_compression"));
      assertThrows(UnsupportedOperationException.class, () -> BlobCompression.fromShort((short) 9));
      assertThrows(UnsupportedOperationException.class, () -> BlobCompression.fromName("zip"));
   }

   @Test
   void errorMessagesFillTheirTemplates()
   {
      assertEquals("File does not exist /x", new FileDoesNotExist(new AbsolutePath("/x")).getMessage());
      assertEquals("Directory /d doesn't exist", new DirectoryDoesNotExist(new AbsolutePath("/d")).getMessage());
      assertEquals("/p is not a valid blob path", new InvalidBlobPathError("/p").getMessage());
      VfsError wrapped = new VfsError(new java.io.IOException("disk gone"));
      assertTrue(wrapped.getMessage().contains("disk gone"));
      // wrapIfNeeded returns an existing VfsError unchanged, and toIOException keeps that same
      // error as its cause.
      assertSame(wrapped, VfsError.wrapIfNeeded(wrapped));
      assertSame(wrapped, wrapped.toIOException().getCause());
      assertEquals("Cannot calculate size and digest for item 5 - revision 2 - volume id 1 - mailbox acc",
         new UnableToCalculateSizeAndDigestForItemError(new ZimbraItemData(5, 2), "1", "acc").getMessage());
   }
}
