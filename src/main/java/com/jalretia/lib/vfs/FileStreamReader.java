package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

/**
 * The Interface FileStreamReader defines a reader
 * for a vfs File.
 * 
 * The read and close operations are asynchronous.
 * Each asynchronous call returns a Future
 * that will be eventually fulfilled with the
 * value from the operation.
 */
public interface FileStreamReader
{
   Future<Void, VfsError> read(ByteBuf buffer);

   /**
    * length bounds how many bytes are copied into buffer.
    */
   Future<Void, VfsError> read(ByteBuf buffer, long length);

   long size() throws VfsError;

   /**
    * Moves to an absolute position. This reader cares about its own and the
    * underlying structure on which this reader is working on. It doesn't
    * directly map to a raw IO type behind the hood.
    *
    * @param seek the seek index where to start reading.
    */
   void seek(long seek) throws VfsError;

   long getCurrentSeek();

   /**
    * Closes and release related resources without throwing any exceptions
    */
   Future<IoStats, VfsError> close();
}
