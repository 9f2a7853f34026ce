package com.jalretia.lib.vfs.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsLog;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleClient;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * Client of one bucket over the AWS SDK. Requests use path-style addressing
 * (endpoint/bucket/key), so the endpoint needs no per-bucket host name.
 */
public class S3Client extends AbstractS3CompatibleClient {

    /**
     * Most keys one DeleteObjects request may carry.
     */
    public static final int MAX_DELETE_KEYS = 1000;

    private static final int NOT_FOUND = 404;
    private static final int RANGE_NOT_SATISFIABLE = 416;

    private final AmazonS3 mS3;
    private final String mBucketName;
    private final String mEndPoint;
    private final String mAccessKey;

    /**
     * @param accessKey                  The access key.
     * @param secret                     The secret key.
     * @param bucketName                 The bucket every key lives in.
     * @param endPoint                   The store URL, e.g. "http://127.0.0.1:9000".
     * @param signatureVersion           "v2" or "v4" (also "2", "4"), an SDK signer type name, or
     *                                   null or "" for the SDK's default (v4).
     * @param allowUntrustedCertificates Accept any TLS certificate and host name.
     */
    public S3Client(
        String accessKey, String secret, String bucketName, String endPoint,
        String signatureVersion, boolean allowUntrustedCertificates) {
        mBucketName = bucketName;
        mEndPoint = endPoint;
        mAccessKey = accessKey;

        ClientConfiguration configuration = new ClientConfiguration();
        String signerType = getSignerType(signatureVersion);
        if (signerType != null) {
            configuration.setSignerOverride(signerType);
        }
        if (allowUntrustedCertificates) {
            try {
                SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial(null, TrustAllStrategy.INSTANCE)
                    .build();
                configuration.getApacheHttpClientConfig().setSslSocketFactory(
                    new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot set up the TLS context", e);
            }
        }

        // No signing region is given: the SDK takes it from the endpoint host, and uses
        // us-east-1 for hosts that name none.
        mS3 = AmazonS3ClientBuilder.standard()
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secret)))
            .withClientConfiguration(configuration)
            .withEndpointConfiguration(new EndpointConfiguration(endPoint, null))
            .withPathStyleAccessEnabled(true)
            .build();
    }

    /**
     * Maps a signature version to the SDK signer type; null keeps the SDK's default.
     */
    private static String getSignerType(String signatureVersion) {
        if (signatureVersion == null || signatureVersion.trim().isEmpty()) {
            return null;
        }
        switch (signatureVersion.trim().toLowerCase(Locale.ROOT)) {
            case "2":
            case "v2":
                return "S3SignerType";
            case "4":
            case "v4":
                return "AWSS3V4SignerType";
            default:
                return signatureVersion.trim();
        }
    }

    public String getBucketName() {
        return mBucketName;
    }

    /**
     * True if both clients talk to the same endpoint with the same access key, so one of them can
     * copy objects between their buckets.
     */
    public boolean isSameAccount(S3Client other) {
        return Objects.equals(mEndPoint, other.mEndPoint) && Objects.equals(mAccessKey, other.mAccessKey);
    }

    @Override
    public boolean checkExists(String key) {
        VfsLog.Log.debug("Check exists " + key);
        // The empty key is the bucket root. Only a 404 answer means missing; any other failure is thrown.
        return key.isEmpty() ? mS3.doesBucketExistV2(mBucketName) : mS3.doesObjectExist(mBucketName, key);
    }

    /**
     * A missing object gives FileDoesNotExist for the path "/" + key.
     */
    @Override
    public ObjectMetadataWrapper getMetadata(String key) throws VfsError {
        VfsLog.Log.debug("Retrieving metadata of " + key);
        try {
            return new S3MetadataWrapper(mS3.getObjectMetadata(mBucketName, key));
        } catch (AmazonS3Exception e) {
            if (e.getStatusCode() == NOT_FOUND) {
                throw new FileDoesNotExist(new AbsolutePath("/" + key));
            }
            throw e;
        }
    }

    @Override
    public void touch(String key) {
        if (!checkExists(key)) {
            VfsLog.Log.debug("Touch " + key);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(0L);
            mS3.putObject(mBucketName, key, new ByteArrayInputStream(new byte[0]), metadata);
        }
    }

    @Override
    public void delete(String key) {
        VfsLog.Log.debug("Delete " + key);
        mS3.deleteObject(mBucketName, key);
    }

    @Override
    public void delete(Iterator<String> keys) throws VfsError {
        Map<String, String> failures = deleteAndGetFailures(keys);
        if (!failures.isEmpty()) {
            throw new VfsError(describeFailures(failures));
        }
    }

    /**
     * Names the first few keys that were not deleted, and the reason for the first one.
     */
    static String describeFailures(Map<String, String> failures) {
        List<String> keys = new ArrayList<>(failures.keySet());
        int shown = Math.min(keys.size(), 10);
        return "Cannot delete " + keys.size() + " objects: " + String.join(", ", keys.subList(0, shown))
            + (shown < keys.size() ? ", ..." : "") + " (" + failures.get(keys.get(0)) + ")";
    }

    /**
     * Deletes the keys in requests of at most MAX_DELETE_KEYS keys. Every request is sent even if
     * an earlier one fails.
     *
     * @return Each key that was not deleted, with the reason.
     */
    public Map<String, String> deleteAndGetFailures(Iterator<String> keys) {
        Map<String, String> failures = new LinkedHashMap<>();
        while (keys.hasNext()) {
            // A set, since the same key may come twice (a directory marker that is also listed).
            Set<String> batch = new LinkedHashSet<>();
            while (keys.hasNext() && batch.size() < MAX_DELETE_KEYS) {
                batch.add(keys.next());
            }
            List<KeyVersion> keyVersions = new ArrayList<>();
            for (String key : batch) {
                keyVersions.add(new KeyVersion(key));
            }
            VfsLog.Log.debug("Deleting " + String.join(", ", batch));
            try {
                mS3.deleteObjects(new DeleteObjectsRequest(mBucketName).withKeys(keyVersions).withQuiet(true));
            } catch (MultiObjectDeleteException e) {
                for (MultiObjectDeleteException.DeleteError error : e.getErrors()) {
                    failures.put(error.getKey(), error.getCode() + " " + error.getMessage());
                }
            } catch (RuntimeException e) {
                for (String key : batch) {
                    failures.put(key, e.getMessage());
                }
            }
        }
        return failures;
    }

    /**
     * Copies on the server, with the storage class the destination's file system gives for the
     * source's size.
     */
    @Override
    public void copy(AbstractS3CompatibleFile source, AbstractS3CompatibleFile destination) {
        VfsLog.Log.debug("Copy source " + source.getFileKey() + " destination " + destination.getFileKey());
        long size = mS3.getObjectMetadata(source.getBucketName(), source.getFileKey()).getContentLength();
        mS3.copyObject(new CopyObjectRequest(
            source.getBucketName(), source.getFileKey(),
            destination.getBucketName(), destination.getFileKey())
            .withStorageClass(destination.getFS().getStorageClassForObjectWithSize(size)));
    }

    @Override
    public Iterator<String> getKeysWithPrefix(String prefix) {
        return new KeyIterator(prefix, "/");
    }

    @Override
    public Iterator<String> getKeysWithPrefixIncludeAllSubKeys(String prefix) {
        return new KeyIterator(prefix, null);
    }

    /**
     * Returns the content of the object.
     */
    public InputStream get(String key) {
        VfsLog.Log.debug("Get object " + key);
        return mS3.getObject(mBucketName, key).getObjectContent();
    }

    /**
     * Returns at most the first length bytes of the object; an empty object or a length under 1
     * gives an empty stream.
     */
    public InputStream get(String key, long length) {
        VfsLog.Log.debug("Get first " + length + " bytes of object " + key);
        if (length < 1) {
            return InputStream.nullInputStream();
        }
        try {
            return mS3.getObject(new GetObjectRequest(mBucketName, key).withRange(0, length - 1))
                .getObjectContent();
        } catch (AmazonS3Exception e) {
            // A range starting at 0 is unsatisfiable only for an empty object.
            if (e.getStatusCode() == RANGE_NOT_SATISFIABLE) {
                return InputStream.nullInputStream();
            }
            throw e;
        }
    }

    /**
     * Stores the content of the local file under the key, with the given storage class.
     */
    public void upload(String key, File content, String storageClass) {
        VfsLog.Log.debug("Uploading " + key);
        mS3.putObject(new PutObjectRequest(mBucketName, key, content).withStorageClass(storageClass));
    }

    /**
     * Lists the keys under a prefix one page at a time, fetching the next page when the current
     * one is used up. With a delimiter, the sub-prefixes follow the objects of each page.
     */
    private class KeyIterator implements Iterator<String> {

        private final ListObjectsV2Request mRequest;
        private Iterator<String> mPage = Collections.emptyIterator();
        private boolean mLastPage = false;

        KeyIterator(String prefix, String delimiter) {
            mRequest = new ListObjectsV2Request()
                .withBucketName(mBucketName)
                .withPrefix(prefix)
                .withDelimiter(delimiter);
        }

        @Override
        public boolean hasNext() {
            while (!mPage.hasNext() && !mLastPage) {
                ListObjectsV2Result result = mS3.listObjectsV2(mRequest);
                List<String> keys = new ArrayList<>();
                for (S3ObjectSummary summary : result.getObjectSummaries()) {
                    keys.add(summary.getKey());
                }
                keys.addAll(result.getCommonPrefixes());
                mPage = keys.iterator();
                mLastPage = !result.isTruncated();
                mRequest.setContinuationToken(result.getNextContinuationToken());
            }
            return mPage.hasNext();
        }

        @Override
        public String next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mPage.next();
        }
    }

    /**
     * Metadata of a stored object. A store omits the storage class of standard objects, so a
     * missing one reads as STANDARD.
     */
    private static class S3MetadataWrapper implements ObjectMetadataWrapper {

        private final ObjectMetadata mMetadata;

        S3MetadataWrapper(ObjectMetadata metadata) {
            mMetadata = metadata;
        }

        /**
         * Only an object the store answered for is wrapped.
         */
        @Override
        public boolean exists() {
            return true;
        }

        @Override
        public long getContentLength() {
            return mMetadata.getContentLength();
        }

        @Override
        public long getLastModifiedTime() {
            return mMetadata.getLastModified().getTime();
        }

        @Override
        public String getStorageClass() {
            String storageClass = mMetadata.getStorageClass();
            return storageClass == null ? StorageClass.Standard.toString() : storageClass;
        }
    }
}
