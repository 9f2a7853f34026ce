/*
 * Configures an S3-based file system as StoreType.MINIO and builds MinIO-specific directory and
 * file nodes. The root lives under the optional prefix and is created on first access if missing.
 * Sub file systems share this instance's client, activity manager and endpoint and differ only by
 * a longer prefix.
 */
package com.jalretia.lib.vfs.minio;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.StoreType;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.s3.S3Client;
import com.jalretia.lib.vfs.s3.S3FS;

public class MinIOFS extends S3FS {

    /**
     * Suffix that marks a directory's object key and is refused as a bare file or directory name.
     */
    static final String DIRECTORY_SYMBOL = "$";

    public MinIOFS(
        ActivityManager activityManager,
        String accessKey, String secret,
        String bucketName, String url, String prefix, String signatureVersion,
        boolean allowUntrustedCertificates) {
        super(activityManager,
            accessKey, secret,
            bucketName, url,
            prefix, StoreType.MINIO, signatureVersion,
            allowUntrustedCertificates);
    }

    /**
     * Used by subFS to reuse an existing S3Client instead of building a new one from credentials.
     */
    protected MinIOFS(
        S3Client client,
        ActivityManager activityManager,
        String endPoint, String prefix) {
        super(client, null, activityManager, endPoint, StoreType.MINIO, prefix, false, 0L, false);
    }

    @Override
    public MinIODirectory getRoot() {
        try {
            AbsolutePath rootPath;
            // An empty prefix gives the bare root path; otherwise the root sits under the prefix.
            if(mPrefix.isEmpty()){
                rootPath = new RootPath();
            } else {
                rootPath = new RootPath(mPrefix);
            }
            MinIODirectory root = new MinIODirectory(this, rootPath);
            // Both checks block via syncAndGet, and any failure, checked or not, is rethrown
            // wrapped in a RuntimeException.
            if(!root.exists().syncAndGet()){
                root.create().syncAndGet();
            }
            return root;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MinIODirectory buildDirectoryInstance(AbsolutePath path) {
        return new MinIODirectory(this, path);
    }

    @Override
    public MinIOFile buildFileInstance(AbsolutePath path) {
        return new MinIOFile(this, path);
    }

    @Override
    public ZxVFS subFS(String path) {

        // The new prefix is the old one plus "/" and the path, so prefix "data" and path "x" give
        // "data/x", and an empty prefix gives "/x".
        return new MinIOFS(
            mClient,
            getActivityManager(),
            mEndPoint,
            mPrefix.concat("/").concat(path));
    }

    @Override
    public String toString() {
        // The parameter values are joined with ", " inside the parentheses.
        return String.format("miniIO(%s)", String.join(", ", getParametersValues()));
    }
}
