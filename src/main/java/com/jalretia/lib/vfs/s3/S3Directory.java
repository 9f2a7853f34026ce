package com.jalretia.lib.vfs.s3;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleDirectory;

/**
 * S3 directory: the key prefix of its path, whose marker object is the prefix itself.
 */
public class S3Directory extends AbstractS3CompatibleDirectory {

    private final S3FS mS3FS;

    public S3Directory(S3FS s3FS, AbsolutePath path) {
        super(path);
        mS3FS = s3FS;
    }

    @Override
    protected S3FS getFS() {
        return mS3FS;
    }
}
