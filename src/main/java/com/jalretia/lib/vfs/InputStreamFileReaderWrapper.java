/*
 * Turns asynchronous reads of a FileStreamReader into blocking stream reads. It fills one 64 KiB
 * buffer at a time, waits on each read's future, and serves bytes from that buffer until it
 * drains.
 */
package com.jalretia.lib.vfs;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;

/**
 * A blocking InputStream over a FileStreamReader. Closing it closes the reader.
 */
public class InputStreamFileReaderWrapper extends InputStream
{
   private static final int CHUNK_SIZE = 64 * 1024;

   private final FileStreamReader mReader;
   private final ByteBuf          mBuffer = Unpooled.buffer(CHUNK_SIZE);
   private boolean                mEnded = false;

   public InputStreamFileReaderWrapper(FileStreamReader reader)
   {
      mReader = reader;
      // Nothing is readable at first, so the first read goes to fill.
      mBuffer.writerIndex(0);
   }

   /**
    * Refills the buffer when it is drained. False once the reader has no more data.
    */
   private boolean fill() throws IOException
   {
      if (mBuffer.isReadable())
      {
         return true;
      }
      if (mEnded)
      {
         return false;
      }
      try
      {
         mReader.read(mBuffer).syncAndGet();
      }
      catch (VfsError e)
      {
         throw e.toIOException();
      }
      // The reader is expected to write from index 0 and leave the buffer empty at the end, as
      // GzipStreamReader.read does; an empty fill marks the end for good.
      mBuffer.readerIndex(0);
      mEnded = mBuffer.writerIndex() == 0;
      return !mEnded;
   }

   @Override
   public int read() throws IOException
   {
      // Masking maps a byte such as 0xFF to 255 rather than -1, so -1 only ever means the end.
      return fill() ? mBuffer.readByte() & 0xff : -1;
   }

   @Override
   public int read(byte[] bytes, int offset, int length) throws IOException
   {
      if (length == 0)
      {
         return 0;
      }
      if (!fill())
      {
         return -1;
      }
      int count = Math.min(length, mBuffer.readableBytes());
      mBuffer.readBytes(bytes, offset, count);
      return count;
   }

   @Override
   public void close() throws IOException
   {
      try
      {
         mReader.close().syncAndGet();
      }
      catch (VfsError e)
      {
         throw e.toIOException();
      }
   }
}
