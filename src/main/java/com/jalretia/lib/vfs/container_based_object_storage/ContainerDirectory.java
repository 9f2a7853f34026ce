/*
 * Maps one container to a directory directly below the store root, acting on the container itself
 * through the client. Its path is just the container name, and its parent is always a fresh root
 * directory. Exists and create each queue their client call as an activity of the client's
 * activity manager, then complete a future with the answer or the wrapped error. RemoveRecursive
 * chains the inherited content removal before the container is deleted.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.FutureFailureListener;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

/**
 * A container shown as a directory of the store root. Its objects without a "/" are its files.
 */
public class ContainerDirectory extends ContainerBasedObjectStorageDirectory {

    public ContainerDirectory(ContainerBasedObjectStorageClient client, String container) {
        // An empty relative path means the directory is the container itself, not a folder inside
        // it.
        super(client, container, new RelativePath(""));
    }

    @Override
    public AbsolutePath getPath() {
        return new AbsolutePath("/" + mContainer);
    }

    @Override
    public ContainerBasedObjectStorageDirectory getParent() {
        return new RootDirectory(mClient);
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        final Promise<Boolean, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {
                promise.setSuccess(mClient.containerExists(mContainer));
            } catch (Exception e) {
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        });
        return promise;
    }

    @Override
    public Future<ContainerBasedObjectStorageDirectory, VfsError> create() {
        final Promise<ContainerBasedObjectStorageDirectory, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {
                // The promise succeeds with this same instance once the client call returns
                // without throwing.
                mClient.createContainer(mContainer);
                promise.setSuccess(this);
            } catch (Exception e) {
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        });
        return promise;
    }

    /**
     * A container needs no parent: the account holds it.
     */
    @Override
    public Future<ContainerBasedObjectStorageDirectory, VfsError> createRecursive() {
        return create();
    }

    /**
     * Deletes every object, then the container.
     */
    @Override
    public Future<Void, VfsError> removeRecursive() {
        final Promise<Void, VfsError> promise = new VfsPromise<>();
        // DeleteContainer runs in the callback, after removeContent's future has completed, so the
        // container's objects are removed first; a failure of deleteContainer is wrapped as a
        // VfsError.
        removeContent().addListener(new FutureFailureListener<>(promise, (removePromise, value) -> {
            try {
                mClient.deleteContainer(mContainer);
                removePromise.setSuccess(null);
            } catch (Exception e) {
                removePromise.setFailure(VfsError.wrapIfNeeded(e));
            }
        }));
        return promise;
    }
}
