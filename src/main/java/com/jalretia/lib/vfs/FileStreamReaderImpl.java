/*
 * Reads an InputStream into ByteBufs by handing each read and each close to an ActivityManager as
 * an activity. Each call returns a Promise that the activity completes. The stream is opened
 * lazily from the provider on first use and reopened after a close, and mSeek follows the stream
 * position. Subclasses supply size.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;

public abstract class FileStreamReaderImpl implements FileStreamReader
{
   private final ActivityManager mActivityManager;
   private final InputStreamProvider mInputStreamProvider;
   private long mSeek;
   private InputStream mInputStream;

   public interface InputStreamProvider{
        InputStream open() throws VfsError;
   }

   public FileStreamReaderImpl(ActivityManager activityManager, InputStreamProvider inputStreamProvider)
   {
      mActivityManager = activityManager;
      mInputStreamProvider = inputStreamProvider;
      mInputStream = null;
      mSeek = 0;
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

      Promise<Void, VfsError> future = new VfsPromise<>();

      mActivityManager.addActivity(new Reader(buffer, length, future));

      return future;
   }

   @Override
   public void seek(long offset) throws VfsError
   {
      try
      {
         // Closes and reopens the stream, then skips from the start. mSeek takes the count that
         // skip reports, which can be less than offset; seek(100) on a 40-byte stream gives at
         // most 40.
         mSeek = resetInputStream().skip(offset);
      } catch (IOException e)
      {
         throw new VfsError(new IOException("Unable to seek", e));
      }
   }

   private InputStream resetInputStream() throws VfsError
   {
      // Waits for the queued close to finish, so the reopen below starts from position 0.
      close().syncAndGet();
      return getInputStream();
   }

   @Override
   public long getCurrentSeek()
   {
      return mSeek;
   }

   @Override
   public Future<IoStats, VfsError> close()
   {
      final Promise<IoStats, VfsError> promise = new VfsPromise<>();

      mActivityManager.addActivity(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               if (mInputStream != null)
               {
                  mInputStream.close();
                  // Clearing the field makes the next getInputStream open a fresh stream.
                  mInputStream = null;
               }
               // A close reports a byte count of 0.
               promise.setSuccess(new IoStats(0));
            } catch (Exception e)
            {
               promise.setFailure(new VfsError(e));
            }
         }
      });

      return promise;
   }

   private InputStream getInputStream() throws VfsError
   {
      if(mInputStream == null) {
         mInputStream = mInputStreamProvider.open();
         // A freshly opened stream starts at position 0.
         mSeek = 0;
      }
      return mInputStream;
   }

   private class Reader implements Runnable
   {
      private final ByteBuf              mBuffer;
      private final Promise<Void, VfsError> mFuture;
      private       long                 mLength;

      Reader(ByteBuf buffer, long length, Promise<Void, VfsError> future)
      {
         mBuffer = buffer;
         mLength = length;
         mFuture = future;
      }

      @Override
      public void run()
      {
         try
         {
            int read = 0;
            // Stops once length bytes have arrived or writeBytes returns -1 at end of stream, so
            // success may leave fewer bytes than asked for.
            while (read >= 0 && mLength > 0)
            {
               read = mBuffer.writeBytes(getInputStream(), (int) mLength);
               if(read > 0)
               {
                  mLength -= read;
                  mSeek += read;
               }
            }
            mFuture.setSuccess(null);
         } catch (IndexOutOfBoundsException e) {
            mFuture.setFailure(new VfsError(e));
         } catch (VfsError ex)
         {
            mFuture.setFailure(ex);
         } catch (Exception e)
         {
            mFuture.setFailure(new VfsError(e));
         }
      }
   }
}
