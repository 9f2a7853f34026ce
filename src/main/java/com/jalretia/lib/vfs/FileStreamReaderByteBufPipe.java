/*
 * Turns pushed chunks into a blocking reader. A producer calls addContent and then finishWrite,
 * while a consumer calls read; both share one buffer guarded by a lock and a condition. Flow is
 * steered through the handler: bufferFull is raised once buffered data reaches 64 KiB, and
 * bufferAvailable each time a reader finds the buffer empty and is about to wait. A read waits at
 * most the timeout for each refill, and close releases the buffer and wakes every waiter.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FileStreamReaderByteBufPipe implements FileStreamReader
{
   /**
    * Initial capacity, and also the fill level at which bufferFull is raised.
    */
   final private static int                sCapacity = 64 * 1024;
   /**
    * Hard limit: Netty's writeBytes throws IndexOutOfBoundsException if a chunk would grow the
    * buffer past it.
    */
   final private static int                sMaxCapacity = 512*1024;
   final private ByteBuf                   mByteBuf;
   final private long                      mTotalSize;
   final private BufferAvailableHandler    mBufferAvailableHandler;
   final private long                      mTimeoutMs;
   final private AtomicBoolean             mClosed;
   final private ReentrantLock             mLock;
   final private Condition                 mCondition;
   /**
    * Volatile so that the reader's loop sees the end of input set by finishWrite or close.
    */
   private volatile    boolean                   mWriteFinished;

   public interface BufferAvailableHandler
   {
      void bufferAvailable();

      void bufferFull();
   }

   public FileStreamReaderByteBufPipe(long totalSize, BufferAvailableHandler bufferAvailableHandler, long timeoutMs)
   {
      mTotalSize = totalSize;
      mBufferAvailableHandler = bufferAvailableHandler;
      mTimeoutMs = timeoutMs;
      mByteBuf = Unpooled.buffer(sCapacity, sMaxCapacity);
      mWriteFinished = false;
      mClosed = new AtomicBoolean(false);
      mLock = new ReentrantLock();
      mCondition = mLock.newCondition();
   }

   public void addContent(ByteBuf byteBuf)
   {
      mLock.lock();
      try
      {
         // Content that arrives after close is dropped, as the buffer is released.
         if (mClosed.get())
         {
            return;
         }
         mByteBuf.writeBytes(byteBuf);

         mCondition.signalAll();

         if (mByteBuf.writerIndex() >= sCapacity)
         {
            mBufferAvailableHandler.bufferFull();
         }
      } finally
      {
         mLock.unlock();
      }
   }

   public void finishWrite()
   {
      // The flag is set before the lock is taken, but signalAll must run while the lock is held.
      mWriteFinished = true;

      mLock.lock();
      try
      {
         mCondition.signalAll();
      } finally
      {
         mLock.unlock();
      }
   }

   @Override
   public Future<Void, VfsError> read(ByteBuf buffer)
   {
      return read(buffer, buffer.capacity());
   }

   @Override
   public Future<Void, VfsError> read(ByteBuf buffer, long length)
   {
      // Clears the destination first, so whatever it held before is overwritten.
      buffer.clear();

      try
      {
         mLock.lock();
         try
         {
            // Ends with success once length is satisfied, or once input is finished and drained,
            // so at end of input fewer bytes may be delivered. For example, read(buf, 100) with 30
            // bytes buffered copies those 30 and then waits. If finishWrite follows with no more
            // data, the read succeeds with buf holding 30 bytes.
            while ((length > 0) && (!mWriteFinished || mByteBuf.readableBytes() > 0))
            {
               // stays true when data is already available, false on wait timeout
               boolean signaled = true;
               do
               {
                  if (mWriteFinished || mByteBuf.readableBytes() != 0)
                  {
                     break;
                  }

                  // Only reached when nothing is unread, so resetting the indexes loses no data
                  // and lets the producer reuse the space instead of growing toward the maximum.
                  mByteBuf.clear();

                  mBufferAvailableHandler.bufferAvailable();

                  // Returns false when the timeout elapses without a signal; any wakeup loops back
                  // to recheck the state.
                  signaled = mCondition.await(mTimeoutMs, TimeUnit.MILLISECONDS);
               } while (signaled);

               if (!signaled)
               {
                  return new VfsPromise<Void, VfsError>()
                        .setFailure(new TimeoutException("read timeout"));
               }

               if (mClosed.get())
               {
                  return new VfsPromise<Void, VfsError>()
                        .setFailure(new IOException("closed"));
               }

               int readSize = Math.min(mByteBuf.readableBytes(), (int) length);
               mByteBuf.readBytes(buffer, readSize);
               length -= readSize;
            }

            return new VfsPromise<Void, VfsError>().setSuccess(null);

         } finally
         {
            mLock.unlock();
         }
      } catch (InterruptedException e)
      {
         return new VfsPromise<Void, VfsError>().setFailure(e);
      }
   }

   @Override
   public long size()
   {
      return mTotalSize;
   }

   @Override
   public void seek(long offset)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public long getCurrentSeek()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public Future<IoStats, VfsError> close()
   {
      // Only the first close releases the buffer, under the lock so no copy is running, and
      // wakes blocked readers so they fail as closed. Later calls just report the total size again.
      if (mClosed.compareAndSet(false, true))
      {
         mLock.lock();
         try
         {
            mWriteFinished = true;
            mByteBuf.release();
            mCondition.signalAll();
         } finally
         {
            mLock.unlock();
         }
      }
      return new VfsPromise<IoStats, VfsError>()
            .setSuccess(new IoStats(size()));
   }
}
