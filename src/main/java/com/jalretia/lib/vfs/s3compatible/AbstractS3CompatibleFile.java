package com.jalretia.lib.vfs.s3compatible;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.DummyVfsWriteInfo;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.StreamWrapper;
import com.jalretia.lib.vfs.StubStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common implementation of an S3 compatible {@link com.jalretia.lib.vfs.File} instance.
 *
 * @see com.jalretia.lib.vfs.File
 */
public abstract class AbstractS3CompatibleFile implements File {

    /**
     * The path is fixed at construction and is the only source of this file's storage key.
     */
    protected final AbsolutePath mPath;
    /**
     * Every reader and writer this file opens is passed through this wrapper, including the
     * one-byte probe in isGzipped.
     */
    private StreamWrapper mStreamWrapper;

    /**
     * Return an abstracted writer to the specified {@code targetKey}.
     *
     * @param targetKey The key that is used to build the {@link FileStreamWriter} instance used
     *                  to write into this {@link File}.
     */
    protected abstract FileStreamWriter getFileStreamWriter(String targetKey);

    /**
     * Return an abstracted reader to the specified {@code targetKey}.
     *
     * @param targetKey The key that is used to build the {@link FileStreamReader} instance used
     *                  to read from of this {@link File}.
     *
     * @see FileStreamReader
     */
    protected abstract FileStreamReader getFileStreamReader(String targetKey);

    /**
     * Return an abstracted reader to the specified {@code targetKey}.
     *
     * @param targetKey The key that is used to build the {@link FileStreamReader} instance used
     *                  to read from this {@link File}.
     * @param bound     The read bound.
     *
     * @see FileStreamReader
     */
    protected abstract FileStreamReader getFileStreamReader(String targetKey, int bound);

    /**
     * Require the parent {@link AbstractS3CompatibleFS} to return its instance.
     *
     * @return An instance of {@link AbstractS3CompatibleFS} under which this {@link File} is mounted.
     *
     * @see AbstractS3CompatibleFS
     */
    public abstract AbstractS3CompatibleFS getFS();

    /**
     * Standard constructor.
     *
     * @param path    The {@link File} path.
     */
    public AbstractS3CompatibleFile(AbsolutePath path) {
        mPath = path;
        mStreamWrapper = new StubStreamWrapper();
    }

    @Override
    public String getName()
    {
        return mPath.getName();
    }

    @Override
    public AbsolutePath getPath()
    {
        return mPath;
    }

    @Override
    public AbstractS3CompatibleDirectory getParent()
    {
        return getFS().buildDirectoryInstance(getPath().getParent());
    }

    @Override
    public Future<Boolean, VfsError> exists()
    {
        Promise<Boolean, VfsError> promise = new VfsPromise<>();

        getFS().getActivityManager().addActivity(new Runnable() {

            @Override
            public void run()
            {
                try {
                    promise.setSuccess(
                        getFS().getClient().checkExists(getFileKey())
                    );
                } catch (Exception e) {
                    promise.setFailure(getFS().wrapException(e));
                }
            }

        });

        return promise;
    }

    @Override
    public Future<Boolean, VfsError> isReadable()
    {
        Promise<Boolean, VfsError> promise = new VfsPromise<>();

        getFS().getActivityManager().addActivity(new Runnable() {

            @Override
            public void run()
            {
                try {
                    // This reports whether the file system root exists, not whether this file
                    // does.
                    promise.setSuccess(getFS().getRoot().exists().syncAndGet());
                } catch (Exception e) {
                    promise.setFailure(getFS().wrapException(e));
                }
            }

        });

        return promise;
    }

    @Override
    public Future<Boolean, VfsError> isWriteable()
    {
        Promise<Boolean, VfsError> promise = new VfsPromise<>();

        getFS().getActivityManager().addActivity(new Runnable() {

            @Override
            public void run()
            {
                try {
                    // Same root existence check as isReadable. It says nothing about this
                    // particular key.
                    promise.setSuccess(getFS().getRoot().exists().syncAndGet());
                } catch (Exception e) {
                    promise.setFailure(getFS().wrapException(e));
                }
            }

        });

        return promise;
    }

    @Override
    public FileStreamWriter openWriterStream() throws VfsError
    {
        // No existence check is made, so opening a writer on a missing key is allowed.
        return mStreamWrapper.wrap(
            getFileStreamWriter(getFileKey())
        );
    }

    @Override
    public FileStreamReader openReaderStream() throws VfsError
    {
        // The existence check blocks the caller, so a missing key gives FileDoesNotExist instead
        // of a wrapped client error.
        if (!exists().syncAndGet()) {
            throw new FileDoesNotExist(mPath);
        } else {
            try {
                return mStreamWrapper.wrap(
                    getFileStreamReader(
                        getFileKey()
                    )
                );
            } catch (Exception e) {
                throw getFS().wrapException(e);
            }
        }
    }

    @Override
    public FileStreamReader openReaderStream(int bound) throws VfsError
    {
        // This is the same blocking existence check as the unbounded variant.
        if (!exists().syncAndGet()) {
            throw new FileDoesNotExist(mPath);
        } else {
            try {
                return mStreamWrapper.wrap(
                    getFileStreamReader(
                        getFileKey(), bound
                    )
                );
            } catch (Exception e) {
                throw getFS().wrapException(e);
            }
        }
    }

    @Override
    public Future<byte[], VfsError> readAll()
    {
        return VfsUtils.readAll(this);
    }

    @Override
    public Future<Long, VfsError> size()
    {
        Promise<Long, VfsError> promise = new VfsPromise<>();

        getFS().getActivityManager().addActivity(new Runnable() {

            @Override
            public void run()
            {
                try {
                    // The size is the content length from the object metadata. A missing key fails
                    // the promise through wrapException.
                    final ObjectMetadataWrapper metadata = getFS().getClient().getMetadata(getFileKey());
                    promise.setSuccess(metadata.getContentLength());
                } catch (Exception e) {
                    promise.setFailure(getFS().wrapException(e));
                }
            }

        });

        return promise;
    }

    @Override
    public Future<Long, VfsError> lastModified()
    {
        Promise<Long, VfsError> promise = new VfsPromise<>();

        getFS().getActivityManager().addActivity(new Runnable() {

            @Override
            public void run()
            {
                try {
                    final ObjectMetadataWrapper metadata = getFS().getClient().getMetadata(getFileKey());
                    promise.setSuccess(metadata.getLastModifiedTime());
                } catch (Exception  e) {
                    promise.setFailure(getFS().wrapException(e));
                }
            }

        });

        return promise;
    }

    @Override
    public Future<File, VfsError> create()
    {
        Promise<File, VfsError> promise = new VfsPromise<>();
        // Inside the anonymous Runnable, "this" is the Runnable, so the file is captured here to
        // complete the promise.
        File thisFile = this;

        getFS().getActivityManager().addActivity(new Runnable() {

            @Override
            public void run()
            {
                try {
                    getFS().getClient().touch(getFileKey());
                    promise.setSuccess(thisFile);
                } catch (Exception e) {
                    promise.setFailure(getFS().wrapException(e));
                }
            }

        });

        return promise;
    }

    @Override
    public Future<Void, VfsError> remove()
    {
        Promise<Void, VfsError> promise = new VfsPromise<>();

        getFS().getActivityManager().addActivity(new Runnable() {

            @Override
            public void run()
            {
                try {
                    getFS().getClient().delete(getFileKey());
                    // A Void promise completes with null.
                    promise.setSuccess(null);
                } catch (Exception e) {
                    promise.setFailure(getFS().wrapException(e));
                }
            }

        });

        return promise;
    }

    /**
     * Copy into {@code destination} the content of this {@link File}.
     *
     * If {@code destination} is an {@link AbstractS3CompatibleFile} whose file system is accepted by
     * {@code supportCopy} of this file system, the destination parents are created and the copy is
     * delegated to the client. Otherwise the content is copied through a reader of this {@link File}.
     *
     * @param destination
     *            The target file that will be the result of the copy operation.
     *
     * @return A future completed with the write info of the copy, or failed if the copy fails.
     */
    @Override
    public Future<WriteInfo, VfsError> copy(File destination)
    {
        // Unlike the other operations, copy runs on the caller's thread, and its errors are
        // wrapped in a plain VfsError rather than through getFS().wrapException.
        Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

         try {
             if (destination instanceof AbstractS3CompatibleFile &&
                 getFS().supportCopy(((AbstractS3CompatibleFile) destination).getFS()))
             {
                 // Parents are created and awaited before the client copy. A failure here aborts
                 // the copy through the catch.
                 destination.getParent().createRecursive().syncAndGet(); // Create destination parents
                 getFS().getClient().copy(this, (AbstractS3CompatibleFile) destination);
                 return promise.setSuccess(new DummyVfsWriteInfo(destination));
             } else {
                 // The stream copy's future is returned as is, so its asynchronous failures do not
                 // pass through this catch.
                 return VfsUtils.copy(openReaderStream(), destination, false);
             }
         } catch (Exception e) {
             return promise.setFailure(new VfsError(e));
         }
    }

    @Override
    public Future<Void, VfsError> rename(String name)
    {
        Promise<Void, VfsError> promise = new VfsPromise<>();

        final File destination;
        try {
            // The new name is resolved inside the same parent, so rename never moves a file
            // between directories.
            destination = this.getParent().resolveFile(name);
            // The source is deleted only after the copy has completed, so a failed copy leaves the
            // original in place.
            this.copy(destination).syncAndGet();
            getFS().getClient().delete(this.getFileKey());
            return promise.setSuccess(null);
        } catch (Exception e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
        return new OutputStreamFileWriterWrapper(
            openWriterStream()
        );
    }

    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError {
        // Writing at a file position is not supported for this store.
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError
    {
        return new InputStreamFileReaderWrapper(
            openReaderStream()
        );
    }

    @Override
    public InputStreamFileReaderWrapper openInputStreamWrapper(int bound) throws VfsError
    {
        return new InputStreamFileReaderWrapper(
            openReaderStream(bound)
        );
    }

    /** Return the name of the bucket under which this {@link File} is stored. */
    public String getBucketName()
    {
        return getFS().getBucketName();
    }

    /** Return the key of this {@link File} under its bucket. */
    public String getFileKey()
    {
        // The key is the path in relative form. Directory keys in SproxydDirectory use the same
        // form with a trailing "/".
        return getFileKey(mPath);
    }

    /**
     * Return the key of the specified {@link AbsolutePath}.
     *
     * @param path The {@link AbsolutePath} to which the key is returned.
     */
    public static String getFileKey(AbsolutePath path)
    {
        return path.toRelative().toString();
    }

    /** Return {@code true} if this file is gzipped, {@code false} otherwise. */
    @Override
    public boolean isGzipped() throws IOException
    {
        // The reader is opened directly, without the existence check that openReaderStream
        // performs.
        InputStream reader = null;
        try {
            // A read bound of 1 is passed to the reader used for the gzip probe.
            reader = new InputStreamFileReaderWrapper(
                mStreamWrapper.wrap(
                    getFileStreamReader(getFileKey(), 1)
                )
            );
            return VfsUtils.isGzipped(reader);
        } catch (Exception e) {
            // Any failure, including a missing key, is reported as not gzipped instead of being
            // thrown.
            return false;
        } finally {
            VfsUtils.closeQuietly(reader);
        }
    }

}
