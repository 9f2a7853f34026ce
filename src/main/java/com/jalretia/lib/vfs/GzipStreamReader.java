/*
 * Inflates a gzipped FileStreamReader on the caller's thread. The source becomes a blocking
 * InputStream that a GZIPInputStream reads from, each read copies inflated bytes into the caller's
 * buffer, and mPosition counts the inflated bytes handed out or skipped.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the inflated content of a gzipped reader. The inflated size is not known before the end
 * of the stream, and seek moves forward only.
 */
public class GzipStreamReader implements FileStreamReader
{
   private final FileStreamReader mSource;
   private InputStream            mInflated;
   private long                   mPosition = 0;

   public GzipStreamReader(FileStreamReader source)
   {
      mSource = source;
   }

   /**
    * Opened on first use, since GZIPInputStream reads the header at once.
    */
   private InputStream inflated() throws IOException
   {
      if (mInflated == null)
      {
         // A missing or bad gzip header shows up here as an IOException, which read and seek
         // report as a VfsError.
         mInflated = new GZIPInputStream(new InputStreamFileReaderWrapper(mSource));
      }
      return mInflated;
   }

   @Override
   public Future<Void, VfsError> read(ByteBuf buffer)
   {
      return read(buffer, buffer.capacity());
   }

   @Override
   public Future<Void, VfsError> read(ByteBuf buffer, long length)
   {
      buffer.clear();
      try
      {
         // One stream read may fill less than asked. The cast holds because the capacity is an
         // int.
         int count = buffer.writeBytes(inflated(), (int) Math.min(length, buffer.capacity()));
         if (count < 0)
         {
            // At the end of the data the buffer is left empty, which is how readers such as
            // InputStreamFileReaderWrapper detect the end.
            buffer.writerIndex(0);
         }
         else
         {
            mPosition += count;
         }
         return new VfsPromise<Void, VfsError>().setSuccess(null);
      }
      catch (IOException e)
      {
         return new VfsPromise<Void, VfsError>().setFailure(new VfsError(e));
      }
   }

   @Override
   public long size() throws VfsError
   {
      throw new VfsError("The inflated size is not known before the end of the stream");
   }

   @Override
   public void seek(long seek) throws VfsError
   {
      if (seek < mPosition)
      {
         throw new VfsError("Cannot seek backwards in an inflated stream");
      }
      try
      {
         // skip may skip less than asked near the end, so mPosition grows only by what was really
         // skipped.
         mPosition += inflated().skip(seek - mPosition);
      }
      catch (IOException e)
      {
         throw new VfsError(e);
      }
   }

   @Override
   public long getCurrentSeek()
   {
      return mPosition;
   }

   @Override
   public Future<IoStats, VfsError> close()
   {
      return mSource.close();
   }
}
