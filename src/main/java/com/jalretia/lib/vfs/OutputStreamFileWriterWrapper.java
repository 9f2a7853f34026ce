/*
 * Gives a FileStreamWriter a blocking OutputStream face: each write wraps the bytes and waits for
 * the writer's future, and VfsErrors become IOExceptions.
 */
package com.jalretia.lib.vfs;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A blocking OutputStream over a FileStreamWriter. Closing it closes the writer.
 */
public class OutputStreamFileWriterWrapper extends OutputStream
{
   private final FileStreamWriter mWriter;

   public OutputStreamFileWriterWrapper(FileStreamWriter writer)
   {
      mWriter = writer;
   }

   @Override
   public void write(int b) throws IOException
   {
      // The cast keeps the low eight bits, as OutputStream requires.
      write(new byte[]{ (byte) b }, 0, 1);
   }

   @Override
   public void write(byte[] bytes, int offset, int length) throws IOException
   {
      try
      {
         // The buffer wraps the caller's array without copying. Waiting for the write lets the
         // caller reuse the array once this returns.
         mWriter.write(Unpooled.wrappedBuffer(bytes, offset, length)).syncAndGet();
      }
      catch (VfsError e)
      {
         throw e.toIOException();
      }
   }

   @Override
   public void close() throws IOException
   {
      try
      {
         mWriter.close().syncAndGet();
      }
      catch (VfsError e)
      {
         throw e.toIOException();
      }
   }
}
