/*
 * Checks FileStreamReaderByteBufPipe, which carries bytes from a producer calling addContent and
 * finishWrite to a reader whose read futures fill a ByteBuf. Its constructor takes a count (11
 * matches the bytes fed), a BufferAvailableHandler that is called back as space frees or fills,
 * and a read timeout. The tests feed the pipe from another thread and read until it is drained.
 * They also check each way a read fails: a timeout, an already closed pipe, and a close that lands
 * while a read waits.
 */
package com.jalretia.lib.vfs;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class FileStreamReaderByteBufPipeTest
{
   /**
    * A handler that ignores both callbacks, for the tests that do not depend on when space frees
    * or fills.
    */
   private static final FileStreamReaderByteBufPipe.BufferAvailableHandler NO_OP = new FileStreamReaderByteBufPipe.BufferAvailableHandler()
   {
      @Override
      public void bufferAvailable()
      {
      }

      @Override
      public void bufferFull()
      {
      }
   };

   @Test
   void readsWhatAnotherThreadFeeds() throws Exception
   {
      FileStreamReaderByteBufPipe pipe = new FileStreamReaderByteBufPipe(11, NO_OP, 5000);
      Thread producer = new Thread(() -> {
         pipe.addContent(Unpooled.copiedBuffer("hello ", StandardCharsets.UTF_8));
         pipe.addContent(Unpooled.copiedBuffer("world", StandardCharsets.UTF_8));
         pipe.finishWrite();
      });
      producer.start();
      ByteBuf buffer = Unpooled.buffer(64);
      // One read collects both chunks, all 11 bytes, so "hello world" arrives whole.
      pipe.read(buffer).syncAndGet();
      assertEquals("hello world", buffer.toString(StandardCharsets.UTF_8));
      // A read after all content has been consumed and finishWrite called completes with no bytes
      // in the buffer.
      pipe.read(buffer).syncAndGet();
      assertEquals(0, buffer.writerIndex());
      assertEquals(11, pipe.size());
      producer.join();
   }

   @Test
   void readFailsOnTimeoutAndOnAClosedPipe()
   {
      FileStreamReaderByteBufPipe idle = new FileStreamReaderByteBufPipe(1, NO_OP, 50);
      // Nothing is ever added, so the read waits out the 50 timeout and fails with a VfsError
      // caused by TimeoutException.
      VfsError timeout = assertThrows(VfsError.class, () -> idle.read(Unpooled.buffer(8)).syncAndGet());
      assertInstanceOf(TimeoutException.class, timeout.getCause());

      FileStreamReaderByteBufPipe closed = new FileStreamReaderByteBufPipe(3, NO_OP, 5000);
      closed.addContent(Unpooled.copiedBuffer("abc", StandardCharsets.UTF_8));
      closed.close();
      assertThrows(VfsError.class, () -> closed.read(Unpooled.buffer(8)).syncAndGet());
      // Content the producer adds after close is dropped instead of hitting the released buffer.
      closed.addContent(Unpooled.copiedBuffer("d", StandardCharsets.UTF_8));

      // A reader waiting for data when the pipe closes fails as closed, not by its timeout.
      AtomicReference<FileStreamReaderByteBufPipe> waiting = new AtomicReference<>();
      waiting.set(new FileStreamReaderByteBufPipe(3, new FileStreamReaderByteBufPipe.BufferAvailableHandler()
      {
         @Override
         public void bufferAvailable()
         {
            // The close runs on a new thread started from this callback, so it can land while the
            // read below is waiting.
            new Thread(() -> waiting.get().close()).start();
         }

         @Override
         public void bufferFull()
         {
         }
      }, 5000));
      VfsError closedWhileWaiting = assertThrows(VfsError.class, () -> waiting.get().read(Unpooled.buffer(8)).syncAndGet());
      // The cause is an IOException, which tells this close apart from the timeout case above.
      assertInstanceOf(IOException.class, closedWhileWaiting.getCause());
   }
}
