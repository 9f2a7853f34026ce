/*
 * Adapts the S3 directory for MinIO by marking directories with a key ending in DIRECTORY_SYMBOL.
 * Creation is refused when the directory key is that symbol alone, and the owning MinIOFS is
 * exposed through getFS.
 */
package com.jalretia.lib.vfs.minio;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.s3.S3Directory;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleDirectory;

public class MinIODirectory extends S3Directory {

    private final MinIOFS mMinIOFS;

    public MinIODirectory(MinIOFS minIOFS, AbsolutePath path) {
        super(minIOFS, path);
        this.mMinIOFS = minIOFS;
    }

    @Override
    public String getDirectoryObjectKey() {
        // Example: a directory key "docs/" gives the marker object key "docs/$".
        return getDirectoryKey() + MinIOFS.DIRECTORY_SYMBOL;
    }

    @Override
    public Future<AbstractS3CompatibleDirectory, VfsError> create() {
        // A directory key equal to "$" alone would give a marker key that cannot be told apart, so
        // creation fails with a VfsError before reaching S3.
        if (MinIOFS.DIRECTORY_SYMBOL.equals(getDirectoryKey())) {
            return new VfsPromise<AbstractS3CompatibleDirectory, VfsError>().setFailure(
                new VfsError(
                    new IllegalArgumentException(String.format("MinIO file system implementation does not support '%s' as directory name", MinIOFS.DIRECTORY_SYMBOL))));
        }
        return super.create();
    }

    @Override
    protected MinIOFS getFS() {
        return mMinIOFS;
    }
}
