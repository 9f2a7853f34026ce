/*
 * Presents an object store made of named containers as one directory tree whose top level is a
 * root directory. Files named by a single token live in the ROOT_CONTAINER container, and every
 * other container appears as a child directory, so a path's first token picks the container and
 * the rest is the path inside it. Listing and removal are queued on the client's activity manager
 * and report through promises. Existence checks, creation and file listing of the root container
 * instead run on the caller's thread and return promises that are already settled.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.filter.Filter;
import com.jalretia.lib.filter.FilteredIterator;
import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.FutureFailureListener;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * Root node with an empty name and an empty relative path; it has no parent, and two instances are
 * equal when they share an equal client.
 */
public class RootDirectory extends ContainerBasedObjectStorageDirectory {
    public static final String ROOT_CONTAINER = "ZIMBRA_ROOT";
    private final ContainerBasedObjectStorageClient mClient;

    public RootDirectory(ContainerBasedObjectStorageClient client) {
        super(client, "", new RelativePath(""));
        this.mClient = client;
    }

    @Override
    public ContainerBasedObjectStorageDirectory getParent() {
        return null;
    }

    @Override
    public AbsolutePath getPath() {
        return new RootPath();
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        try {
            // Runs the existence check on the caller's thread; a VfsError from the client becomes
            // a failed promise instead of propagating.
            return new VfsPromise<Boolean, VfsError>().setSuccess(mClient.containerExists(ROOT_CONTAINER));
        } catch (VfsError vfsError) {
            return new VfsPromise<Boolean, VfsError>().setFailure(vfsError);
        }
    }

    @Override
    public File resolveFile(String name) {
        // Only a single token is accepted here; multi-token paths go through the RelativePath
        // overload, which maps the first token to a container.
        if(name.contains("/")) {
            throw new RuntimeException("Cannot resolve file with absolute path");
        }
        return new ContainerBasedObjectStorageFile(mClient, ROOT_CONTAINER, new RelativePath(name));
    }

    @Override
    public File resolveFile(RelativePath path) {

        // Example: "a/b/c" gives container "a" and in-container path "b/c", while "x" gives file
        // "x" in ROOT_CONTAINER; an empty path has no tokens and throws.
        final Iterator<String> tokenIterator = path.iterator();
        if (tokenIterator.hasNext()) {
            final String firstToken = tokenIterator.next();

            if (!tokenIterator.hasNext()) {
                //a single token names a file stored directly in the root container
                return resolveFile(firstToken);
            }

            //we are building a relative path for the file by using the path elements excluding the very first one (considered as the container name)
            RelativePath relativePath = new RelativePath(tokenIterator.next());
            while (tokenIterator.hasNext()) {
                relativePath = relativePath.addChild(tokenIterator.next());
            }

            //we are passing the first token to the constructor considering it as the container name and relativePath to the constructor considering it as
            //path inside the container
            return new ContainerBasedObjectStorageFile(mClient, firstToken, relativePath);
        } else {
            //if there are no tokens there is a problem
            throw new RuntimeException();
        }
    }

    @Override
    public Future<ContainerBasedObjectStorageDirectory, VfsError> create() {
        try {
            // Creating the root means creating ROOT_CONTAINER; on success the promise carries this
            // same instance.
            mClient.createContainer(ROOT_CONTAINER);
            return new VfsPromise<ContainerBasedObjectStorageDirectory, VfsError>().setSuccess(this);
        } catch (VfsError vfsError) {
            return new VfsPromise<ContainerBasedObjectStorageDirectory, VfsError>().setFailure(vfsError);
        }
    }

    @Override
    public Future<ContainerBasedObjectStorageDirectory, VfsError> createRecursive() {
        // The root has no parent to create first, so the recursive form is plain creation.
        return this.create();
    }

    @Override
    public Directory resolveDirectory(String name) {
        if(name.contains("/")) {
            throw new RuntimeException("Cannot resolve file with absolute path");
        }
        // A single name maps straight to the container of that name, with no check that it exists.
        return new ContainerDirectory(mClient, name);
    }

    @Override
    public Directory resolveDirectory(RelativePath relativePath) {
        // Example: empty path returns this root, "a" returns container "a", and "a/b/c" returns
        // container "a" resolving "b/c" inside it.
        final Iterator<String> iterator = relativePath.iterator();
        if (iterator.hasNext()) {
            final ContainerDirectory containerDirectory = new ContainerDirectory(mClient, iterator.next());
            if (!iterator.hasNext()) {
                return containerDirectory;
            }

            RelativePath path = new RelativePath(iterator.next());
            while (iterator.hasNext()) {
                path = path.addChild(iterator.next());
            }
            return containerDirectory.resolveDirectory(path);

        }

        return this;
    }


    @Override
    public Future<Void, VfsError> removeRecursive() {

        // The outer promise is settled inside the callback, so callers see the result only after
        // content removal and container deletion have both been tried.
        final Promise<Void, VfsError> promise = new VfsPromise<>();

        // The listener gets the outer promise and a callback; the callback deletes ROOT_CONTAINER
        // itself and then sets success or the deletion's VfsError.
        removeContent()
                .addListener(new FutureFailureListener<>(
                        promise, (futurePromise, value) -> {
                            try {
                                mClient.deleteContainer(ROOT_CONTAINER);
                                futurePromise.setSuccess(null);
                            } catch (VfsError vfsError) {
                                futurePromise.setFailure(vfsError);
                            }
                        }
                ));

        return promise;
    }

    @Override
    public Future<Void, VfsError> removeContent() {
        final Promise<Void, VfsError> promise = new VfsPromise<>();
        // Every other container is emptied and then deleted, while ROOT_CONTAINER is only emptied,
        // so the root still exists afterwards.
        mClient.getActivityManager().addActivity(() -> {

            try {
                Exception rootFailure = null;
                try {
                    // A missing root container is skipped. A VfsError still fails the promise. Any
                    // other exception here, including DeleteObjectsFailures, is kept so the other
                    // containers are still removed, and fails the promise after them.
                    if (mClient.containerExists(ROOT_CONTAINER)) {
                        mClient.deleteObjects(ROOT_CONTAINER, mClient.listIncludeAll(ROOT_CONTAINER));
                    }
                } catch (VfsError err) {
                    throw err;
                } catch (Exception e) {
                    rootFailure = e;
                }

                // A VfsError or DeleteObjectsFailures from any container stops the loop, and later
                // containers are left untouched.
                final Iterator<String> containerIterator = mClient.listContainers();
                while (containerIterator.hasNext()) {
                    final String container = containerIterator.next();
                    if (!container.equals(ROOT_CONTAINER)) {
                        // Objects are deleted before the container is deleted, in that order for
                        // each container.
                        mClient.deleteObjects(container, mClient.listIncludeAll(container));
                        mClient.deleteContainer(container);
                    }
                }
                // A root failure kept earlier is reported only after all other containers were
                // processed, wrapped in a VfsError.
                if (rootFailure != null) {
                    throw new VfsError(rootFailure);
                }
                promise.setSuccess(null);
            } catch (VfsError err) {
                promise.setFailure(err);
            } catch (DeleteObjectsFailures failures) {
                promise.setFailure(new VfsError(failures));
            }
        });
        return promise;
    }

    @Override
    public Future<Iterator<Directory>, VfsError> directoryIterator() {
        final Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {

                // ROOT_CONTAINER is filtered out because its objects are listed as the root's
                // files, not as a subdirectory.
                final Iterator<String> iterator = new FilteredIterator<>(new Filter<String>() {
                    @Override
                    public boolean filterOut(String container) {
                        return ROOT_CONTAINER.equals(container);
                    }
                }, mClient.listContainers());

                promise.setSuccess(new Iterator<Directory>() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Directory next() {
                        // Each container name is wrapped into a ContainerDirectory lazily, only
                        // when next is called.
                        return new ContainerDirectory(mClient, iterator.next());
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                });
            } catch (
                    VfsError err) {
                promise.setFailure(err);
            }
        });
        return promise;
    }

    @Override
    public Future<Iterator<File>, VfsError> fileIterator() {
        try {
            // A missing root container yields an empty iterator rather than an error, so a fresh
            // store lists no files.
            if (!mClient.containerExists(ROOT_CONTAINER)){
                return new VfsPromise<Iterator<File>, VfsError>().setSuccess(Collections.emptyIterator());
            }
            // Listing is delegated to a ContainerDirectory over ROOT_CONTAINER, which returns its
            // own future.
            return new ContainerDirectory(mClient, ROOT_CONTAINER).fileIterator();
        } catch (
                VfsError err) {
            return new VfsPromise<Iterator<File>, VfsError>().setFailure(err);
        }
    }

    @Override
    public Future<Iterator<Node>, VfsError> iterator() {
        final Promise<Iterator<Node>, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {

                // Both listings are awaited here, inside the queued activity, so the combined
                // iterator is built from two finished iterators.
                final Iterator<Directory> directoryIterator = directoryIterator().syncAndGet();
                final Iterator<File> fileIterator = fileIterator().syncAndGet();

                promise.setSuccess(new Iterator<Node>() {


                    @Override
                    public boolean hasNext() {
                        // Yields all directories first and then all files; next throws once both
                        // are exhausted.
                        return directoryIterator.hasNext() || fileIterator.hasNext();
                    }

                    @Override
                    public Node next() {

                        if (directoryIterator.hasNext()) {
                            return new Node(directoryIterator.next());
                        } else if (fileIterator.hasNext()) {
                            return new Node(fileIterator.next());
                        } else {
                            throw new RuntimeException();
                        }
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                });

            } catch (
                    VfsError err) {
                promise.setFailure(err);
            }
        });
        return promise;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RootDirectory that = (RootDirectory) o;
        return Objects.equals(mClient, that.mClient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mClient);
    }
}
