package com.jalretia.lib.vfs.s3;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.filter.IteratorAggregator;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.BulkDeleteEntries;
import com.jalretia.lib.vfs.BulkDeleteEntry;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.StoreType;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFS;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * File system on one bucket of an S3 compatible store. Its root is the directory named by the
 * prefix ("" for the whole bucket), and every path maps to the key of the same name without the
 * leading "/".
 */
public class S3FS extends AbstractS3CompatibleFS {

    protected final S3Client mClient;
    protected final String mPrefix;
    protected final String mEndPoint;
    @Nullable
    private final String mName;
    private final ActivityManager mActivityManager;
    private final StoreType mStoreType;

    /**
     * Builds its own client; objects are stored with the standard storage class.
     */
    public S3FS(
        ActivityManager activityManager,
        String accessKey, String secret,
        String bucketName, String url, String prefix, StoreType storeType, String signatureVersion,
        boolean allowUntrustedCertificates) {
        this(new S3Client(accessKey, secret, bucketName, url, signatureVersion, allowUntrustedCertificates),
            null, activityManager, url, storeType, prefix, false, 0L, false);
    }

    /**
     * @param client                    The client of the bucket, which may be shared.
     * @param name                      The name getName gives; null gives the bucket name.
     * @param endPoint                  The store URL the client talks to.
     * @param prefix                    The root path; null or "" is the bucket root.
     * @param useInfrequentAccess       Store objects of at least infrequentAccessThreshold bytes
     *                                  as infrequent access.
     * @param infrequentAccessThreshold In bytes.
     * @param intelligentTiering        Store every object as intelligent tiering; this comes
     *                                  before infrequent access.
     */
    public S3FS(
        S3Client client, @Nullable String name,
        ActivityManager activityManager,
        String endPoint, StoreType storeType, String prefix,
        boolean useInfrequentAccess, long infrequentAccessThreshold, boolean intelligentTiering) {
        super(infrequentAccessThreshold, useInfrequentAccess, intelligentTiering);
        mClient = client;
        mName = name;
        mActivityManager = activityManager;
        mEndPoint = endPoint;
        mStoreType = storeType;
        mPrefix = prefix == null ? "" : prefix;
    }

    /**
     * The endpoint, the bucket name and the prefix.
     */
    public List<String> getParametersValues() {
        return Arrays.asList(mEndPoint, getBucketName(), mPrefix);
    }

    @Override
    public ActivityManager getActivityManager() {
        return mActivityManager;
    }

    @Override
    public S3Client getClient() {
        return mClient;
    }

    @Override
    public String getBucketName() {
        return mClient.getBucketName();
    }

    @Override
    public VfsError wrapException(Throwable e) {
        return VfsError.wrapIfNeeded(e);
    }

    /**
     * Unlike MinIOFS, the root is not created here: see startup().
     */
    @Override
    public S3Directory getRoot() {
        return buildDirectoryInstance(mPrefix.isEmpty() ? new RootPath() : new RootPath(mPrefix));
    }

    @Override
    public S3Directory buildDirectoryInstance(AbsolutePath path) {
        return new S3Directory(this, path);
    }

    @Override
    public S3File buildFileInstance(AbsolutePath path) {
        return new S3File(this, path);
    }

    /**
     * Another S3FS whose client reaches the same endpoint with the same access key, so this
     * client can copy into its bucket.
     */
    @Override
    protected boolean suitable(ZxVFS zxVFS) {
        return zxVFS instanceof S3FS && mClient.isSameAccount(((S3FS) zxVFS).mClient);
    }

    /**
     * An object store sets no limit on the space.
     */
    @Override
    public long getAvailableSpace() {
        return Long.MAX_VALUE;
    }

    @Override
    public long getTotalSpace() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean hasReadCapability() {
        return true;
    }

    @Override
    public boolean hasWriteCapability() {
        return true;
    }

    @Override
    public StoreType getStoreType() {
        return mStoreType;
    }

    /**
     * Each entry's path is a key as normalizePath gives it (a leading "/" is dropped). A file
     * entry deletes that object; a directory entry deletes every key below it and its marker.
     * Deleted entries are removed from entries, and the ones left carry the reason.
     */
    @Override
    public BulkDeleteEntries delete(BulkDeleteEntries entries) {
        // File keys go in shared requests, each mapped back to the path of its entry.
        Map<String, String> fileKeys = new LinkedHashMap<>();
        Iterator<BulkDeleteEntry> iterator = entries.entryIterator();
        while (iterator.hasNext()) {
            BulkDeleteEntry entry = iterator.next();
            String key = StringUtils.stripStart(entry.getPath(), "/");
            if (!entry.isDirectory()) {
                fileKeys.put(key, entry.getPath());
                continue;
            }
            try {
                S3Directory directory = buildDirectoryInstance(new AbsolutePath("/" + key));
                Map<String, String> failures = mClient.deleteAndGetFailures(new IteratorAggregator<>(
                    mClient.getKeysWithPrefixIncludeAllSubKeys(directory.getDirectoryKey()),
                    Collections.singletonList(directory.getDirectoryObjectKey()).iterator()));
                if (failures.isEmpty()) {
                    entries.remove(entry.getPath());
                } else {
                    entries.setMessage(entry.getPath(), S3Client.describeFailures(failures));
                }
            } catch (Exception e) {
                entries.setMessage(entry.getPath(), wrapException(e).getMessage());
            }
        }

        Map<String, String> failures = mClient.deleteAndGetFailures(fileKeys.keySet().iterator());
        for (Map.Entry<String, String> fileKey : fileKeys.entrySet()) {
            if (failures.containsKey(fileKey.getKey())) {
                entries.setMessage(fileKey.getValue(), failures.get(fileKey.getKey()));
            } else {
                entries.remove(fileKey.getValue());
            }
        }
        return entries;
    }

    @Override
    public String getName() {
        return mName != null ? mName : getBucketName();
    }

    @Override
    public int getBulkDeleteSize() {
        return S3Client.MAX_DELETE_KEYS;
    }

    /**
     * The object key of the path.
     */
    @Override
    public String normalizePath(AbsolutePath path) {
        return AbstractS3CompatibleFile.getFileKey(path);
    }

    /**
     * Shares the client and the settings, and extends the prefix as MinIOFS.subFS does.
     */
    @Override
    public ZxVFS subFS(String path) {
        return new S3FS(
            mClient, mName, mActivityManager, mEndPoint, mStoreType,
            mPrefix.concat("/").concat(path),
            useInfrequentAccess(), getInfrequentAccessThreshold(), useIntelligentTiering());
    }

    /**
     * Creates the root's marker object if it is missing.
     */
    @Override
    public void startup() {
        try {
            getRoot().create().syncAndGet();
        } catch (VfsError e) {
            throw new RuntimeException(e);
        }
    }
}
