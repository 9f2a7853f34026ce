/*
 * Checks blob information for mailbox items whose blob files sit in a temporary directory reached
 * through the VFS. setUp roots an FSProvider at the JUnit temp dir and installs a StoreAccessor
 * that names each blob "<mailbox id>-<item id>-<revision>" in that root and returns "1" as the
 * volume id. ItemBlob is the smallest concrete AbstractBlobInfo, with a dumpster flag fixed at
 * construction. The tests write blob files with the VfsUtilsTest helpers, then read back size,
 * digest, path and keys. They also check the error raised for an unreadable blob and look items up
 * in registered mailboxes.
 */
package com.jalretia.lib.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.asyncfs.AsyncFS;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

class BlobInfoTest
{
   @TempDir
   Path mTemp;
   private Directory mBlobs;
   private StoreAccessor mAccessor;
   /**
    * Mailbox id 5 is the first part of every blob name the accessor builds, which is why the tests
    * write files named "5-...".
    */
   private final MailboxData mMailboxData = new MailboxData(5, null);

   /**
    * Takes its mailbox data and accessor from the enclosing test instance, so it must only be
    * built after setUp has assigned mAccessor.
    */
   private class ItemBlob extends AbstractBlobInfo
   {
      private final boolean mDumpster;

      ItemBlob(ItemData itemData, boolean dumpster)
      {
         super(BlobInfoTest.this.mMailboxData, itemData, BlobInfoTest.this.mAccessor);
         mDumpster = dumpster;
      }

      @Override
      public boolean isDumpster()
      {
         return mDumpster;
      }
   }

   @BeforeEach
   void setUp()
   {
      FSProvider provider = new FSProvider(new AsyncFS(new AbsolutePath(mTemp.toString())));
      mBlobs = provider.getVFS().getRoot();
      mAccessor = new StoreAccessor()
      {
         @Override
         public AbsolutePath buildPath(MailboxData mailboxData, ItemData itemData)
         {
            // For mailbox 5, item 12, revision 3 this gives <temp>/5-12-3, the name the first test
            // writes.
            return mBlobs.getPath().addChild(mailboxData.getId() + "-" + itemData.getStringId() + "-" + itemData.getRevision());
         }

         @Override
         public File getVfsFile(MailboxData mailboxData, ItemData itemData)
         {
            return provider.getFile(buildPath(mailboxData, itemData));
         }

         @Override
         public String getVolumeId()
         {
            return "1";
         }
      };
   }

   @Test
   void givesSizeAndDigestOfPlainAndGzippedBlobs() throws Exception
   {
      byte[] content = "the message body".getBytes();
      // Takes the first digest of the set computed from the plain bytes; getDigest is expected to
      // return that same value for both blobs below.
      String digest = VfsUtils.computeUncompressedDigest(new ByteArrayInputStream(content)).getKey().iterator().next();
      VfsUtilsTest.write(mBlobs, "5-12-3", content);
      // Item 13 holds the same content gzipped, yet its size and digest must equal the plain
      // blob's, so both are measured on the uncompressed bytes.
      VfsUtilsTest.write(mBlobs, "5-13-1", VfsUtilsTest.gzip(content));

      ItemBlob plain = new ItemBlob(new ZimbraItemData(12, 3), false);
      assertEquals(content.length, plain.getSize());
      assertEquals(digest, plain.getDigest());
      ItemBlob zipped = new ItemBlob(new ZimbraItemData(13, 1), false);
      assertEquals(content.length, zipped.getSize());
      assertEquals(digest, zipped.getDigest());

      assertEquals(mTemp + "/5-12-3", plain.getBlobPath());
      // Item 12, revision 3 gives "12-3"; item 1, revision 23 must still give a different key,
      // although both are built from the same digits.
      assertEquals("12-3", plain.getUniqueKey());
      assertNotEquals(new ItemBlob(new ZimbraItemData(1, 23), false).getUniqueKey(), plain.getUniqueKey());
      // The size 16 is the length of "the message body".
      assertEquals("Mailbox id: 5 - Item id: 12 - Revision: 3 - Blob path: " + mTemp + "/5-12-3 - Size: 16 - Digest: " + digest, plain.toString());
      // UUID item data switches the label to "Account id", which prints as null for this mailbox
      // data.
      assertTrue(new ItemBlob(new UuidItemData("u-1", 2), false).toString().startsWith("Account id: null - Item id: u-1 - Revision: 2"));

      ItemBlob missing = new ItemBlob(new ZimbraItemData(99, 1), false);
      // A blob with no file on disk reports size 0 and an empty digest instead of throwing.
      assertEquals(0, missing.getSize());
      assertEquals("", missing.getDigest());

      ZEBlobDigest blobDigest = new ZEBlobDigest();
      // calculatePlainStream returns the byte count it read; compareWith is then true for the
      // digest of those bytes and false for another string.
      assertEquals(content.length, blobDigest.calculatePlainStream(new ByteArrayInputStream(content)));
      assertTrue(blobDigest.compareWith(digest));
      assertFalse(blobDigest.compareWith("other"));

      // BlobInfo resolves its file through a function from volume id to accessor; here every
      // volume id maps to the test accessor.
      File blob = new BlobInfo(mMailboxData, 12, 3, "1", content.length, digest).getBlobPath(volumeId -> mAccessor);
      assertEquals(mTemp + "/5-12-3", blob.getPath().toString());
   }

   @Test
   void anUnreadableBlobFailsNamingTheItem() throws Exception
   {
      VfsUtilsTest.write(mBlobs, "5-20-4", new byte[]{ 0x1f, (byte) 0x8b, 1, 2, 3, 4 });
      // Content that cannot be read as a blob makes getDigest throw, unlike a missing file, which
      // yields an empty digest.
      ZxError error = assertThrows(ZxError.class, () -> new ItemBlob(new ZimbraItemData(20, 4), false).getDigest());
      assertInstanceOf(UnableToCalculateSizeAndDigestForItemError.class, error);
      // The message names the item id, the revision, the volume id from the accessor and the
      // mailbox id 5.
      assertEquals("Cannot calculate size and digest for item 20 - revision 4 - volume id 1 - mailbox 5", error.getMessage());
      assertNotNull(error.getCause());
   }

   @Test
   void findsVolumeAndMailItemInMailboxAndDumpster()
   {
      // Registers volume 1 and mailbox 5, with item 12 live and item 14 only in the dumpster; the
      // lookups below resolve against these.
      StoreVolume.register(new StoreVolume((short) 1));
      Mailbox.register(new Mailbox(5).addItem(new Item(12, (byte) 5)).addToDumpster(new Item(14, (byte) 5)));

      assertEquals(1, new ItemBlob(new ZimbraItemData(12, 3), false).getVolume().getId());
      assertEquals(12, new ItemBlob(new ZimbraItemData(12, 3), false).getMailItem().getId());
      assertEquals(14, new ItemBlob(new ZimbraItemData(14, 1), true).getMailItem().getId());
      // The dumpster flag decides where the item is looked up: item 14 is found only with the flag
      // set, and UUID item data is not found at all.
      assertThrows(ZimbraException.class, () -> new ItemBlob(new ZimbraItemData(14, 1), false).getMailItem());
      assertThrows(ZimbraException.class, () -> new ItemBlob(new UuidItemData("u", 1), false).getMailItem());
   }
}
