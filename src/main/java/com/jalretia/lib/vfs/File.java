/*
 * Describes a file in the virtual file system. Checks, reads, sizing, creation, removal, copy and
 * rename are asynchronous and return Futures. Stream readers, writers and wrappers are opened
 * synchronously and throw VfsError on failure. The bounded open variants fall back to the
 * unbounded ones unless an implementation overrides them.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;

import java.io.IOException;
import java.io.InputStream;

public interface File
{
   String getName();

   AbsolutePath getPath();

   Directory getParent();

   Future<Boolean, VfsError> exists();

   Future<Boolean, VfsError> isReadable();

   Future<Boolean, VfsError> isWriteable();

   FileStreamWriter openWriterStream() throws VfsError;

   FileStreamReader openReaderStream() throws VfsError;

   default FileStreamReader openReaderStream(int bound) throws VfsError {
      return openReaderStream();
   }

   Future<byte[], VfsError> readAll();

   Future<Long, VfsError> size();

   Future<Long, VfsError> lastModified();

   Future<File, VfsError> create();

   Future<Void, VfsError> remove();

   Future<WriteInfo, VfsError> copy(File dst);

   Future<Void, VfsError> rename(String name);

   OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError;

   OutputStreamFileWriterWrapper openOutputStreamWrapper(long truncateAt) throws VfsError;

   InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError;

   default InputStreamFileReaderWrapper openInputStreamWrapper(int bound) throws VfsError
   {
      return openInputStreamWrapper();
   }

   /**
    * Opens a stream with a bound of 1, tests it with VfsUtils and closes it in finally. Any
    * exception, including a failure to open, yields false instead of being thrown.
    */
   default boolean isGzipped() throws IOException {
      InputStream reader = null;
      try
      {
         reader = openInputStreamWrapper(1);
         return VfsUtils.isGzipped(reader);
      } catch (Exception ex) {
         return false;
      } finally {
         VfsUtils.closeQuietly(reader);
      }
   }
}
