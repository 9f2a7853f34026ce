/*
 * Minimal WriteInfo for a file whose write details were not recorded. It reports the file as new
 * and as having no digest, and it reads the written length from the file itself. Setting
 * compression is accepted and ignored. The other setters, and the getters for compression, digests
 * and length before compression, throw UnsupportedOperationException.
 */
package com.jalretia.lib.vfs;

import java.util.Map;

public class DummyVfsWriteInfo implements WriteInfo
{
   private File mFile;

   public DummyVfsWriteInfo(File file) { mFile = file; }

   @Override
   public long getLengthBeforeCompression()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public WriteInfo setLengthBeforeCompression(long lengthBeforeCompression)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public long getWrittenLength()
   {
      try {
         // Blocks until the size query completes; a VfsError yields 0, so a missing or unreadable
         // file looks empty.
         return mFile.size().syncAndGet();
      } catch (VfsError e) {
         return 0;
      }
   }

   @Override
   public WriteInfo setWrittenLength(long writtenLength)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean isNew()
   {
      return true;
   }

   @Override
   public WriteInfo setIsNew(boolean isNew)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean isCompressed()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public WriteInfo setCompressed(boolean compressed)
   {
      return this;
   }

   @Override
   public String getDigest(String algorithm)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public Map<String, String> getDigests()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public WriteInfo setDigests(Map<String, String> digests)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean hasDigest()
   {
      return false;
   }
}
