/*
 * Describes a directory in the virtual file system. It gives the directory's name, absolute path
 * and parent, and resolves child directories and files by name or by relative path. It also offers
 * asynchronous checks, creation, removal, listing, copying and sizing. Each asynchronous operation
 * returns a Future that completes with a value or a VfsError.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;

import java.util.Iterator;

public interface Directory
{
   String getName();

   AbsolutePath getPath();

   Directory getParent();

   Future<Boolean, VfsError> exists();

   Future<Boolean, VfsError> isReadable();

   Future<Boolean, VfsError> isWriteable();

   Future<Boolean, VfsError> isExecutable();

   Directory resolveDirectory(String child);

   Directory resolveDirectory(RelativePath path);

   File resolveFile(RelativePath path);

   File resolveFile(String path);

   Future<? extends Directory, VfsError> create();

   Future<? extends Directory, VfsError> createRecursive();

   Future<Void, VfsError> removeIfEmpty();

   Future<Void, VfsError> removeRecursive();

   Future<Iterator<Node>, VfsError> iterator();

   Future<Iterator<Directory>, VfsError> directoryIterator();

   Future<Iterator<File>, VfsError> fileIterator();

   Future<WriteInfo, VfsError> copy(Directory dst);

   Future<Boolean, VfsError> isEmpty();

   Future<Void, VfsError> removeContent();

   Future<Long, VfsError> size();
}
