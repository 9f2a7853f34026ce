/*
 * Gives AsyncFS directory handles whose children are again AsyncDirectory and AsyncFile objects
 * tied to the same filesystem. Child paths are built from this directory's absolute path,
 * directory copies go to VfsUtils, and equality depends on the filesystem and the absolute path.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.niofs.NioDirectory;

class AsyncDirectory extends NioDirectory {

    public AsyncDirectory(ZxVFS nioFS, String name, AbsolutePath path) {
        super(nioFS, name, path);
    }

    @Override
    public Directory resolveDirectory(String name) {
        // Any name containing a slash is rejected, so only a single path segment resolves here.
        if (name.contains("/")) {
            throw new RuntimeException("Cannot handle a path.");
        }
        // The child shares this directory's filesystem, and its absolute path is this directory's
        // path with the name added.
        return new AsyncDirectory(mNioFS, name, mAbsolutePath.addChild(name));
    }

    @Override
    public File resolveFile(String name) {
        if (name.contains("/")) {
            throw new RuntimeException("Cannot resolve file with absolute path");
        }
        // The file keeps this directory as its parent and only the bare name.
        return new AsyncFile(mNioFS, this, name);
    }

    @Override
    public Future<WriteInfo, VfsError> copy(Directory destination) {
        return VfsUtils.copy(this, destination);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AsyncDirectory other = (AsyncDirectory) obj;
        // The class, the filesystem and the absolute path must all match; the name is not
        // compared.
        if (!mNioFS.equals(other.mNioFS)) {
            return false;
        }

        return mAbsolutePath.equals(other.mAbsolutePath);
    }
}
