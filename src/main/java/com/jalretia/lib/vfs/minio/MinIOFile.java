/*
 * Adapts the S3 file for MinIO so that a file whose key is exactly DIRECTORY_SYMBOL cannot be
 * created. getFS narrows the file system type so callers get a MinIOFS.
 */
package com.jalretia.lib.vfs.minio;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.s3.S3File;

public class MinIOFile extends S3File {

    public MinIOFile(MinIOFS minIOFS, AbsolutePath path) {
        super(minIOFS, path);
    }

    @Override
    public MinIOFS getFS(){
        return (MinIOFS) super.getFS();
    }

    @Override
    public Future<File, VfsError> create() {
        // A key equal to "$" would clash with the directory marker suffix, so creation returns a
        // failed VfsError promise without calling S3.
        if (MinIOFS.DIRECTORY_SYMBOL.equals(getFileKey())) {
            return new VfsPromise<File, VfsError>()
                    .setFailure(
                            new VfsError(
                                    new IllegalArgumentException(String.format("MinIO file system implementation does not support '%s' as file name", MinIOFS.DIRECTORY_SYMBOL))));
        }
        return super.create();
    }
}
