package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamReaderImpl;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.WriteInfoImpl;
import com.jalretia.sproxyd.exception.http.NotFound;

import io.netty.buffer.ByteBuf;

/**
 * A file stored as one object, keyed by its path without the leading "/". Reads and metadata go
 * through the client's cache; a writer streams into an upload that runs while it is being written.
 */
public class SproxydFile implements File {

    private static final long INITIAL_UPLOAD_BUFFER_SIZE = 64 * 1024;

    private final SproxydFS fs;
    private final AbsolutePath path;

    public SproxydFile(SproxydFS fs, AbsolutePath path) {
        this.fs = fs;
        this.path = path;
    }

    @Override
    public String getName() {
        return path.getName();
    }

    @Override
    public AbsolutePath getPath() {
        return path;
    }

    @Override
    public Directory getParent() {
        return fs.buildDirectoryInstance(path.getParent());
    }

    /**
     * The object key: "/a/b" is stored under "a/b".
     */
    public String getFileKey() {
        return path.toRelative().toString();
    }

    /**
     * Completes the promise with what the work returns, or fails it with the work's error, on an
     * activity.
     */
    private <V> Future<V, VfsError> run(String name, ClientCall<V> call) {
        final Promise<V, VfsError> promise = new VfsPromise<>();
        fs.getActivityManager().addActivity(() -> {
            try {
                promise.setSuccess(call.call());
            } catch (Exception e) {
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        }, name + " " + getFileKey());
        return promise;
    }

    private interface ClientCall<V> {
        V call() throws Exception;
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        return run("File exists", () -> fs.getClient().checkExists(getFileKey()));
    }

    /**
     * True while the store can be reached.
     */
    @Override
    public Future<Boolean, VfsError> isReadable() {
        return run("File readable", () -> fs.getClient().checkAvailability());
    }

    @Override
    public Future<Boolean, VfsError> isWriteable() {
        return run("File writeable", () -> fs.getClient().checkAvailability());
    }

    @Override
    public FileStreamWriter openWriterStream() throws VfsError {
        return new UploadWriter();
    }

    /**
     * The existence check blocks the caller, so a missing key gives FileDoesNotExist. The object
     * is fetched on the first read.
     */
    @Override
    public FileStreamReader openReaderStream() throws VfsError {
        if (!exists().syncAndGet()) {
            throw new FileDoesNotExist(path);
        }
        return new FileStreamReaderImpl(fs.getActivityManager(), () -> {
            try {
                return fs.getClient().get(getFileKey());
            } catch (NotFound e) {
                throw new FileDoesNotExist(path);
            } catch (Exception e) {
                throw VfsError.wrapIfNeeded(e);
            }
        }) {
            @Override
            public long size() throws VfsError {
                return SproxydFile.this.size().syncAndGet();
            }
        };
    }

    @Override
    public Future<byte[], VfsError> readAll() {
        return VfsUtils.readAll(this);
    }

    @Override
    public Future<Long, VfsError> size() {
        return run("File size", () -> fs.getClient().getMetadata(getFileKey()).getContentLength());
    }

    @Override
    public Future<Long, VfsError> lastModified() {
        return run("File last modified", () -> fs.getClient().getMetadata(getFileKey()).getLastModifiedTime());
    }

    /**
     * Uploads an empty object only when the key is missing.
     */
    @Override
    public Future<File, VfsError> create() {
        return run("File create", () -> {
            fs.getClient().touch(getFileKey());
            return this;
        });
    }

    @Override
    public Future<Void, VfsError> remove() {
        return run("File remove", () -> {
            fs.getClient().delete(getFileKey());
            return null;
        });
    }

    /**
     * A destination on the same client is copied by the client, after its parents are created;
     * any other destination gets a stream copy. Runs on the caller's thread.
     */
    @Override
    public Future<WriteInfo, VfsError> copy(File destination) {
        final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        try {
            if (destination instanceof SproxydFile
                    && fs.getClient().equals(((SproxydFile) destination).fs.getClient())) {
                destination.getParent().createRecursive().syncAndGet();
                return promise.setSuccess(new WriteInfoImpl(fs.getClient().copy(this, (SproxydFile) destination)));
            }
            return VfsUtils.copy(openReaderStream(), destination, false);
        } catch (Exception e) {
            return promise.setFailure(VfsError.wrapIfNeeded(e));
        }
    }

    /**
     * Copies to the new name in the same directory, then deletes this object; a failed copy
     * leaves it in place.
     */
    @Override
    public Future<Void, VfsError> rename(String name) {
        final Promise<Void, VfsError> promise = new VfsPromise<>();
        try {
            copy(getParent().resolveFile(name)).syncAndGet();
            fs.getClient().delete(getFileKey());
            return promise.setSuccess(null);
        } catch (Exception e) {
            return promise.setFailure(VfsError.wrapIfNeeded(e));
        }
    }

    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
        return new OutputStreamFileWriterWrapper(openWriterStream());
    }

    /**
     * An upload always starts a new object, so only position 0 can be written at.
     */
    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper(long truncateAt) throws VfsError {
        if (truncateAt != 0) {
            throw new VfsError("Cannot write " + path + " from position " + truncateAt);
        }
        return openOutputStreamWrapper();
    }

    @Override
    public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
        return new InputStreamFileReaderWrapper(openReaderStream());
    }

    /**
     * The upload starts when the writer opens and reads a SequenceByteBufInputStream that each
     * write appends to; close marks the end of the data, and its future completes when the upload
     * is stored. Bytes already streamed cannot be taken back, so truncate and seek succeed only at
     * the current length.
     */
    private class UploadWriter implements FileStreamWriter {

        private final SequenceByteBufInputStream stream = new SequenceByteBufInputStream(INITIAL_UPLOAD_BUFFER_SIZE);
        private final Future<WriteInfo, VfsError> upload;
        private long written = 0;
        private boolean closed = false;

        UploadWriter() {
            upload = run("Upload", () -> new WriteInfoImpl(fs.getClient().upload(getFileKey(), stream).getContentLength()));
        }

        @Override
        public Future<WriteInfo, VfsError> write(ByteBuf buffer) {
            if (closed) {
                return new VfsPromise<>().setFailure(new VfsError("Writer of " + path + " is closed"));
            }
            if (upload.isDone() && !upload.isSuccess()) {
                return new VfsPromise<>().setFailure(upload.cause());
            }
            // A slice leaves the caller's buffer indices as they were.
            final int length = buffer.readableBytes();
            stream.append(buffer.slice());
            written += length;
            return new VfsPromise<WriteInfo, VfsError>().setSuccess(new WriteInfoImpl(length));
        }

        @Override
        public Future<Null, VfsError> truncate(long length) {
            if (length != written) {
                return new VfsPromise<>().setFailure(
                        new VfsError("Cannot truncate " + path + " to " + length + " after " + written + " bytes were streamed"));
            }
            return new VfsPromise<Null, VfsError>().setSuccess(null);
        }

        @Override
        public Future<Null, VfsError> seek(long position) {
            if (position != written) {
                return new VfsPromise<>().setFailure(
                        new VfsError("Cannot seek " + path + " to " + position + " after " + written + " bytes were streamed"));
            }
            return new VfsPromise<Null, VfsError>().setSuccess(null);
        }

        @Override
        public Future<WriteInfo, VfsError> close() {
            closed = true;
            stream.noMoreData();
            return upload;
        }

        @Override
        public Future<Null, VfsError> emptyFile() {
            return truncate(0L);
        }
    }
}
