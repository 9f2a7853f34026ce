package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.WriteInfoImpl;

import java.util.Objects;

/**
 * An object of a container, named by its path inside the container. Objects of the root container
 * are files of the store root.
 */
public class ContainerBasedObjectStorageFile implements File {
    private final ContainerBasedObjectStorageClient mClient;
    private final String mContainer;
    private final RelativePath mPath;

    public ContainerBasedObjectStorageFile(ContainerBasedObjectStorageClient client, String container,
            RelativePath path) {
        mClient = client;
        mContainer = container;
        mPath = path;
    }

    public ContainerBasedObjectStorageClient getClient() {
        return mClient;
    }

    /** the object name inside the container */
    private String getObjectName() {
        return mPath.toString();
    }

    @Override
    public String getName() {
        return mPath.getName();
    }

    @Override
    public AbsolutePath getPath() {
        return new AbsolutePath(RootDirectory.ROOT_CONTAINER.equals(mContainer)
                ? "/" + mPath : "/" + mContainer + "/" + mPath);
    }

    @Override
    public ContainerBasedObjectStorageDirectory getParent() {
        if (mPath.hasParent()) {
            return new ContainerBasedObjectStorageDirectory(mClient, mContainer,
                    ContainerBasedObjectStorageDirectory.parentPath(mPath));
        }
        return RootDirectory.ROOT_CONTAINER.equals(mContainer)
                ? new RootDirectory(mClient) : new ContainerDirectory(mClient, mContainer);
    }

    private interface Call<V> {
        V call() throws Exception;
    }

    /**
     * Runs the call in an activity and completes the future with its answer.
     */
    private <V> Future<V, VfsError> inActivity(Call<V> call) {
        final Promise<V, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {
                promise.setSuccess(call.call());
            } catch (Exception e) {
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        });
        return promise;
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        return inActivity(() -> mClient.exists(mContainer, getObjectName()));
    }

    /**
     * Readable and writeable mean that the container exists.
     */
    @Override
    public Future<Boolean, VfsError> isReadable() {
        return inActivity(() -> mClient.containerExists(mContainer));
    }

    @Override
    public Future<Boolean, VfsError> isWriteable() {
        return inActivity(() -> mClient.containerExists(mContainer));
    }

    /**
     * The writer stores the content when it is closed.
     */
    @Override
    public FileStreamWriter openWriterStream() {
        return mClient.buildFileWriter(mContainer, getObjectName());
    }

    @Override
    public FileStreamReader openReaderStream() throws VfsError {
        if (!mClient.exists(mContainer, getObjectName())) {
            throw new FileDoesNotExist(getPath());
        }
        return mClient.buildFileReader(mContainer, getObjectName());
    }

    @Override
    public Future<byte[], VfsError> readAll() {
        return VfsUtils.readAll(this);
    }

    @Override
    public Future<Long, VfsError> size() {
        return inActivity(() -> mClient.size(mContainer, getObjectName()));
    }

    @Override
    public Future<Long, VfsError> lastModified() {
        return inActivity(() -> mClient.lastModified(mContainer, getObjectName()));
    }

    /**
     * Stores an empty object unless one exists: the existence check makes the client know a
     * stored object, so touch keeps its content.
     */
    @Override
    public Future<File, VfsError> create() {
        return inActivity(() -> {
            mClient.exists(mContainer, getObjectName());
            mClient.touch(mContainer, getObjectName()).syncAndGet();
            return this;
        });
    }

    @Override
    public Future<Void, VfsError> remove() {
        return inActivity(() -> {
            mClient.deleteObject(mContainer, getObjectName());
            return null;
        });
    }

    /**
     * Copies inside the store when the client can; otherwise streams the content through a reader.
     */
    @Override
    public Future<WriteInfo, VfsError> copy(File destination) {
        try {
            if (VfsUtils.supportDirectCopy(this, destination)) {
                final ContainerBasedObjectStorageFile target = (ContainerBasedObjectStorageFile) destination;
                target.getParent().createRecursive().syncAndGet();
                return new VfsPromise<WriteInfo, VfsError>().setSuccess(new WriteInfoImpl(
                        mClient.copy(mContainer, getObjectName(), target.mContainer, target.getObjectName())));
            }
            return VfsUtils.copy(openReaderStream(), destination, false);
        } catch (Exception e) {
            return new VfsPromise<WriteInfo, VfsError>().setFailure(VfsError.wrapIfNeeded(e));
        }
    }

    /**
     * Copies to the new name in the same directory, then deletes this object.
     */
    @Override
    public Future<Void, VfsError> rename(String name) {
        try {
            copy(getParent().resolveFile(name)).syncAndGet();
            mClient.deleteObject(mContainer, getObjectName());
            return new VfsPromise<Void, VfsError>().setSuccess(null);
        } catch (Exception e) {
            return new VfsPromise<Void, VfsError>().setFailure(VfsError.wrapIfNeeded(e));
        }
    }

    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper() {
        return new OutputStreamFileWriterWrapper(openWriterStream());
    }

    /**
     * The writer replaces the whole object when closed, so it starts from the stored content cut
     * to truncateAt bytes. On failure the writer is dropped unclosed and the object stays as it was.
     */
    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper(long truncateAt) throws VfsError {
        final FileStreamWriter writer = openWriterStream();
        if (truncateAt > 0) {
            final FileStreamReader reader = openReaderStream();
            try {
                VfsUtils.append(reader, writer);
            } finally {
                VfsUtils.closeQuietly(reader);
            }
        }
        writer.truncate(truncateAt).syncAndGet();
        return new OutputStreamFileWriterWrapper(writer);
    }

    @Override
    public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
        return new InputStreamFileReaderWrapper(openReaderStream());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ContainerBasedObjectStorageFile that = (ContainerBasedObjectStorageFile) o;
        return Objects.equals(mClient, that.mClient) && Objects.equals(mContainer, that.mContainer)
                && Objects.equals(mPath, that.mPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mClient, mContainer, mPath);
    }
}
