package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

/**
 * The Interface FileStreamWriter defines a writer
 * for a vfs File.
 * 
 * All the operations defined are asynchronous.
 * Each asynchronous calls returns an Promise
 * that will be eventually fulfilled with the
 * value from the operation.
 */
public interface FileStreamWriter
{
   Future<WriteInfo, VfsError> write(ByteBuf buffer);

   Future<Null, VfsError> truncate(long length);

   Future<Null, VfsError> seek(long seek);

   Future<WriteInfo, VfsError> close();

   Future<Null, VfsError> emptyFile();
}
