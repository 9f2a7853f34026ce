/*
 * Feeds every written buffer into two message digests before passing it to the inner writer; close
 * completes that writer, finishes both digests and adds them to its WriteInfo. Truncate, seek and
 * emptyFile pass straight through, so the digests cover bytes in the order written, not the file's
 * final content.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Passes writes on to a writer and hashes them. The WriteInfo of close carries both digests,
 * keyed by algorithm name.
 */
public class FileStreamWriterDigestCalculator implements FileStreamWriter
{
   private final FileStreamWriter mWriter;
   private final MessageDigest    mDigest;
   private final MessageDigest    mLegacyDigest;

   public FileStreamWriterDigestCalculator(FileStreamWriter writer, MessageDigest digest, MessageDigest legacyDigest)
   {
      mWriter = writer;
      mDigest = digest;
      mLegacyDigest = legacyDigest;
   }

   @Override
   public Future<WriteInfo, VfsError> write(ByteBuf buffer)
   {
      // Each digest gets its own NIO view because update consumes the view's position; the
      // ByteBuf's own indices stay as they are for the writer.
      mDigest.update(buffer.nioBuffer());
      mLegacyDigest.update(buffer.nioBuffer());
      return mWriter.write(buffer);
   }

   @Override
   public Future<Null, VfsError> truncate(long length)
   {
      return mWriter.truncate(length);
   }

   @Override
   public Future<Null, VfsError> seek(long seek)
   {
      return mWriter.seek(seek);
   }

   @Override
   public Future<WriteInfo, VfsError> close()
   {
      try
      {
         // Blocks until the inner close ends, so the returned future is already complete.
         WriteInfo writeInfo = mWriter.close().syncAndGet();
         Map<String, String> digests = new HashMap<>();
         digests.put(mDigest.getAlgorithm(), VfsUtils.encodeFSSafeBase64(mDigest.digest()));
         // If both digests share an algorithm name, the legacy entry replaces the other.
         digests.put(mLegacyDigest.getAlgorithm(), VfsUtils.encodeFSSafeBase64(mLegacyDigest.digest()));
         return new VfsPromise<WriteInfo, VfsError>().setSuccess(writeInfo.setDigests(digests));
      }
      catch (VfsError e)
      {
         return new VfsPromise<WriteInfo, VfsError>().setFailure(e);
      }
   }

   @Override
   public Future<Null, VfsError> emptyFile()
   {
      return mWriter.emptyFile();
   }
}
