package com.jalretia.lib.vfs.s3;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamReaderImpl;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.WriteInfoImpl;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.annotation.Nullable;

/**
 * S3 object named by the key of its path.
 */
public class S3File extends AbstractS3CompatibleFile {

    /**
     * A read bound counts units of this many bytes. The callers probe gzip headers with bound 1,
     * and need more than one byte for it: two for the magic, and a deflate block's start for the
     * double-gzip probe, which inflates the first bytes.
     */
    private static final int READ_BOUND_UNIT = 1024;

    private final S3FS mS3FS;

    public S3File(S3FS s3FS, AbsolutePath path) {
        super(path);
        mS3FS = s3FS;
    }

    @Override
    public S3FS getFS() {
        return mS3FS;
    }

    @Override
    protected FileStreamWriter getFileStreamWriter(String targetKey) {
        return new S3FileStreamWriter(targetKey);
    }

    @Override
    protected FileStreamReader getFileStreamReader(String targetKey) {
        return new S3FileStreamReader(targetKey, null);
    }

    /**
     * Reads only the first bound * READ_BOUND_UNIT bytes.
     */
    @Override
    protected FileStreamReader getFileStreamReader(String targetKey, int bound) {
        return new S3FileStreamReader(targetKey, Math.max(bound, 0) * (long) READ_BOUND_UNIT);
    }

    /**
     * The request is sent on the first read, so opening a reader costs nothing.
     */
    private InputStream openObject(String key, @Nullable Long length) throws VfsError {
        try {
            return length == null ? getFS().getClient().get(key) : getFS().getClient().get(key, length);
        } catch (Exception e) {
            throw getFS().wrapException(e);
        }
    }

    /**
     * Reads the object, or with a length only its first length bytes; size() is cut to the length
     * in the same way.
     */
    private class S3FileStreamReader extends FileStreamReaderImpl {

        private final String mKey;
        @Nullable
        private final Long mLength;

        S3FileStreamReader(String key, @Nullable Long length) {
            super(getFS().getActivityManager(), () -> openObject(key, length));
            mKey = key;
            mLength = length;
        }

        @Override
        public long size() throws VfsError {
            try {
                long size = getFS().getClient().getMetadata(mKey).getContentLength();
                return mLength == null ? size : Math.min(size, mLength);
            } catch (Exception e) {
                throw getFS().wrapException(e);
            }
        }
    }

    /**
     * Gathers the content in a temporary file and uploads it on close, with the storage class the
     * file system gives for its size; the temporary file is then deleted. Each write goes at the
     * current position and advances it; seek moves it, truncate and emptyFile move it to the new
     * end. Only close runs off the caller's thread. A writer closed without writes stores an empty
     * object.
     */
    private class S3FileStreamWriter implements FileStreamWriter {

        private final String mKey;
        private File mTempFile = null;
        private RandomAccessFile mContent = null;
        private long mPosition = 0;
        private Promise<WriteInfo, VfsError> mClosePromise = null;

        S3FileStreamWriter(String key) {
            mKey = key;
        }

        private RandomAccessFile getContent() throws IOException {
            if (mClosePromise != null) {
                throw new IOException("The writer of " + mKey + " is closed.");
            }
            if (mContent == null) {
                mTempFile = Files.createTempFile("s3-upload-", ".tmp").toFile();
                mContent = new RandomAccessFile(mTempFile, "rw");
            }
            return mContent;
        }

        @Override
        public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
            Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
            try {
                // The readable bytes are copied; the buffer's indices are left as they are.
                int length = buffer.readableBytes();
                int written = 0;
                while (written < length) {
                    written += buffer.getBytes(buffer.readerIndex() + written, getContent().getChannel(),
                        mPosition + written, length - written);
                }
                mPosition += length;
                return promise.setSuccess(new WriteInfoImpl(length));
            } catch (IOException e) {
                return promise.setFailure(new VfsError(e));
            }
        }

        @Override
        public Future<Null, VfsError> truncate(long length) {
            Promise<Null, VfsError> promise = new VfsPromise<>();
            try {
                getContent().setLength(length);
                mPosition = length;
                return promise.setSuccess(null);
            } catch (IOException e) {
                return promise.setFailure(new VfsError(e));
            }
        }

        @Override
        public Future<Null, VfsError> seek(long position) {
            Promise<Null, VfsError> promise = new VfsPromise<>();
            try {
                getContent();
                mPosition = position;
                return promise.setSuccess(null);
            } catch (IOException e) {
                return promise.setFailure(new VfsError(e));
            }
        }

        @Override
        public Future<Null, VfsError> emptyFile() {
            return truncate(0L);
        }

        /**
         * A second close returns the first one's future without uploading again.
         */
        @Override
        public Future<WriteInfo, VfsError> close() {
            if (mClosePromise != null) {
                return mClosePromise;
            }
            Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
            final RandomAccessFile content;
            try {
                content = getContent();
            } catch (IOException e) {
                mClosePromise = promise.setFailure(new VfsError(e));
                return mClosePromise;
            }
            mClosePromise = promise;
            getFS().getActivityManager().addActivity(() -> {
                try {
                    long size = content.length();
                    getFS().getClient().upload(mKey, mTempFile, getFS().getStorageClassForObjectWithSize(size));
                    promise.setSuccess(new WriteInfoImpl(size));
                } catch (Exception e) {
                    promise.setFailure(getFS().wrapException(e));
                } finally {
                    VfsUtils.closeQuietly(content);
                    mTempFile.delete();
                }
            }, "S3 upload " + mKey);
            return promise;
        }
    }
}
