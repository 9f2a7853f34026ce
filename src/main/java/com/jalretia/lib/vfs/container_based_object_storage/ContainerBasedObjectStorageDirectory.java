/*
 * Presents a path inside one container of an object store as a Directory. Calls that reach the
 * store, such as exists, iterator and the deletes, run in an activity of the client's
 * ActivityManager and complete a VfsPromise there, so their futures finish on another thread.
 * create, createRecursive, removeIfEmpty, isEmpty and the typed iterators chain on futures through
 * listeners. Listings are read as names below getPrefix() and are turned into Node, Directory or
 * File objects only as the caller iterates.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.filter.FilteredIterator;
import com.jalretia.lib.filter.IteratorAggregator;
import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.FutureFailureListener;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.future.SimpleFutureListener;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * A directory inside a container: the objects whose names start with its path and "/". Creating
 * it stores an empty marker object named by that prefix, which listings below it skip.
 * Subclasses stand for the container itself (ContainerDirectory) and the store root.
 */
public class ContainerBasedObjectStorageDirectory implements Directory {
    /**
     * Shared with every directory and file this one resolves, and compared in equals.
     */
    protected final ContainerBasedObjectStorageClient mClient;
    protected final String mContainer;
    /** path inside the container, empty for the container itself */
    protected final RelativePath mPath;

    public ContainerBasedObjectStorageDirectory(ContainerBasedObjectStorageClient client, String container,
            RelativePath path) {
        mClient = client;
        mContainer = container;
        mPath = path;
    }

    /**
     * The prefix of the names below this directory, and the name of its marker object; null for
     * the container itself.
     */
    protected String getPrefix() {
        // Example: path "a/b" gives "a/b/". The trailing "/" keeps a listing of "a/b" from
        // matching a sibling such as "a/bc".
        return mPath.toString().isEmpty() ? null : mPath.toString() + "/";
    }

    @Override
    public String getName() {
        return getPath().getName();
    }

    @Override
    public AbsolutePath getPath() {
        // Example: container "c" and path "a/b" give "/c/a/b".
        return new AbsolutePath("/" + mContainer + "/" + mPath);
    }

    @Override
    public ContainerBasedObjectStorageDirectory getParent() {
        if (mPath.hasParent()) {
            // Example: "a/b" has parent "a", while "a" has none, so its parent is the container's
            // directory.
            return new ContainerBasedObjectStorageDirectory(mClient, mContainer, parentPath(mPath));
        }
        return new ContainerDirectory(mClient, mContainer);
    }

    /**
     * "a/b/c" gives "a/b"; the path must have a parent.
     */
    static RelativePath parentPath(RelativePath path) {
        // Without a "/", lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        return new RelativePath(path.toString().substring(0, path.toString().lastIndexOf('/')));
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        final Promise<Boolean, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {
                // An object stored below the path makes the directory exist even without a marker.
                promise.setSuccess(mClient.exists(mContainer, getPrefix())
                        || mClient.list(mContainer, getPrefix()).hasNext());
            } catch (Exception e) {
                // Failures, including runtime ones from the client, complete the promise rather
                // than escaping on the activity thread.
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        });
        return promise;
    }

    /**
     * Readable, writeable and executable all mean that the directory exists.
     */
    @Override
    public Future<Boolean, VfsError> isReadable() {
        return exists();
    }

    @Override
    public Future<Boolean, VfsError> isWriteable() {
        return exists();
    }

    @Override
    public Future<Boolean, VfsError> isExecutable() {
        return exists();
    }

    @Override
    public Directory resolveDirectory(String name) {
        if (name.contains("/")) {
            // Any name with a "/" is refused; deeper names go through the RelativePath overload.
            throw new RuntimeException("Cannot resolve directory with absolute path");
        }
        return new ContainerBasedObjectStorageDirectory(mClient, mContainer, mPath.addChild(name));
    }

    @Override
    public Directory resolveDirectory(RelativePath path) {
        RelativePath childPath = mPath;
        for (String child : path) {
            childPath = childPath.addChild(child);
        }
        // With no tokens, childPath is still mPath itself, so this directory comes back.
        return childPath.equals(mPath) ? this : new ContainerBasedObjectStorageDirectory(mClient, mContainer, childPath);
    }

    @Override
    public File resolveFile(RelativePath path) {
        RelativePath childPath = mPath;
        for (String child : path) {
            childPath = childPath.addChild(child);
        }
        // An empty path gives a file with this directory's own path.
        return new ContainerBasedObjectStorageFile(mClient, mContainer, childPath);
    }

    @Override
    public File resolveFile(String name) {
        if (name.contains("/")) {
            throw new RuntimeException("Cannot resolve file with absolute path");
        }
        return new ContainerBasedObjectStorageFile(mClient, mContainer, mPath.addChild(name));
    }

    /**
     * Stores the marker object; the container must exist (see createRecursive).
     */
    @Override
    public Future<ContainerBasedObjectStorageDirectory, VfsError> create() {
        final Promise<ContainerBasedObjectStorageDirectory, VfsError> promise = new VfsPromise<>();
        // The marker is named by getPrefix(). The promise answers this directory once the touch
        // succeeds.
        mClient.touch(mContainer, getPrefix())
                .addListener(new FutureFailureListener<>(promise, (createPromise, value) -> createPromise.setSuccess(this)));
        return promise;
    }

    /**
     * Creates the container and every directory above this one first.
     */
    @Override
    public Future<ContainerBasedObjectStorageDirectory, VfsError> createRecursive() {
        final Promise<ContainerBasedObjectStorageDirectory, VfsError> promise = new VfsPromise<>();
        // Example: for "a/b", the container's directory goes first, then the marker "a/", then
        // "a/b/", so each marker lands in an existing container. create's outcome completes the
        // outer promise.
        getParent().createRecursive()
                .addListener(new FutureFailureListener<>(promise, (createPromise, parent) ->
                        create().addListener(new SimpleFutureListener<>(createPromise))));
        return promise;
    }

    /**
     * Fails when the directory has children; otherwise removes it as removeRecursive does.
     */
    @Override
    public Future<Void, VfsError> removeIfEmpty() {
        final Promise<Void, VfsError> promise = new VfsPromise<>();
        // isEmpty ignores the marker, so a directory holding only its marker is removed.
        isEmpty().addListener(new FutureFailureListener<>(promise, (emptyPromise, empty) -> {
            if (empty) {
                removeRecursive().addListener(new SimpleFutureListener<>(emptyPromise));
            } else {
                // The IOException is the cause, so the message ends with "<path> is not empty."
                emptyPromise.setFailure(new VfsError(new IOException(getPath() + " is not empty.")));
            }
        }));
        return promise;
    }

    /**
     * Deletes every object below the directory and its marker.
     */
    @Override
    public Future<Void, VfsError> removeRecursive() {
        // The listing is read only when the activity runs, so its errors fail the future. The
        // marker's name is supplied beside the listing.
        return deleteObjects(() -> new IteratorAggregator<>(mClient.listIncludeAll(mContainer, getPrefix()),
                Collections.singletonList(getPrefix()).iterator()));
    }

    /**
     * Deletes every object below the directory; the marker stays, since listings skip it.
     */
    @Override
    public Future<Void, VfsError> removeContent() {
        return deleteObjects(() -> mClient.listIncludeAll(mContainer, getPrefix()));
    }

    protected interface ObjectNames {
        /**
         * Lets the listing throw VfsError from inside the activity.
         */
        Iterator<String> get() throws VfsError;
    }

    /**
     * Deletes the named objects in an activity. Objects the store fails to delete fail the
     * future with a VfsError carrying DeleteObjectsFailures.
     */
    protected Future<Void, VfsError> deleteObjects(ObjectNames names) {
        final Promise<Void, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {
                // Blocks this activity until every batch is done.
                mClient.deleteObjects(mContainer, names.get());
                promise.setSuccess(null);
            } catch (DeleteObjectsFailures failures) {
                // This catch comes ahead of Exception, as Java requires for a subtype. The
                // failures are always wrapped as the cause, so callers reach the per-object
                // entries through getCause().
                promise.setFailure(new VfsError(failures));
            } catch (Exception e) {
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        });
        return promise;
    }

    /**
     * Lists one level: names ending with "/" become directories, the others files.
     */
    @Override
    public Future<Iterator<Node>, VfsError> iterator() {
        final Promise<Iterator<Node>, VfsError> promise = new VfsPromise<>();
        mClient.getActivityManager().addActivity(() -> {
            try {
                // The container's own directory has no prefix, so names are used whole.
                final String prefix = getPrefix() == null ? "" : getPrefix();
                // Example with prefix "a/": "a/" (the marker) is dropped for its length, and "a//"
                // for the "/" right after the prefix. "a/x" becomes file x, and "a/d/" becomes
                // directory d.
                final Iterator<String> names = new FilteredIterator<>(
                        name -> name.length() <= prefix.length() || name.startsWith("/", prefix.length()),
                        mClient.list(mContainer, getPrefix()));
                promise.setSuccess(new Iterator<Node>() {
                    @Override
                    public boolean hasNext() {
                        return names.hasNext();
                    }

                    @Override
                    public Node next() {
                        // Names are resolved only as the caller iterates, on the caller's thread.
                        final String name = names.next().substring(prefix.length());
                        // The trailing "/" is cut before resolving, because resolveDirectory
                        // refuses names with a "/"; the one-level listing leaves at most that one.
                        return name.endsWith("/")
                                ? new Node(resolveDirectory(name.substring(0, name.length() - 1)))
                                : new Node(resolveFile(name));
                    }
                });
            } catch (Exception e) {
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        });
        return promise;
    }

    @Override
    public Future<Iterator<Directory>, VfsError> directoryIterator() {
        final Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
        iterator().addListener(new FutureFailureListener<>(promise, (nodePromise, nodes) -> {
            // Keeps only directory nodes, still resolved lazily as the caller iterates.
            final Iterator<Node> directories = new FilteredIterator<>(node -> !node.isDirectory(), nodes);
            nodePromise.setSuccess(new Iterator<Directory>() {
                @Override
                public boolean hasNext() {
                    return directories.hasNext();
                }

                @Override
                public Directory next() {
                    return directories.next().getDirectory();
                }
            });
        }));
        return promise;
    }

    @Override
    public Future<Iterator<File>, VfsError> fileIterator() {
        final Promise<Iterator<File>, VfsError> promise = new VfsPromise<>();
        iterator().addListener(new FutureFailureListener<>(promise, (nodePromise, nodes) -> {
            // As in directoryIterator, but keeping file nodes.
            final Iterator<Node> files = new FilteredIterator<>(node -> !node.isFile(), nodes);
            nodePromise.setSuccess(new Iterator<File>() {
                @Override
                public boolean hasNext() {
                    return files.hasNext();
                }

                @Override
                public File next() {
                    return files.next().getFile();
                }
            });
        }));
        return promise;
    }

    @Override
    public Future<WriteInfo, VfsError> copy(Directory destination) {
        return VfsUtils.copy(this, destination);
    }

    @Override
    public Future<Boolean, VfsError> isEmpty() {
        final Promise<Boolean, VfsError> promise = new VfsPromise<>();
        iterator().addListener(new FutureFailureListener<>(promise,
                (emptyPromise, nodes) -> emptyPromise.setSuccess(!nodes.hasNext())));
        return promise;
    }

    @Override
    public Future<Long, VfsError> size() {
        // Directories report size 0, as in the other object stores.
        return new VfsPromise<Long, VfsError>().setSuccess(0L);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes makes this equals answer false for a ContainerDirectory, even
        // with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ContainerBasedObjectStorageDirectory that = (ContainerBasedObjectStorageDirectory) o;
        return Objects.equals(mClient, that.mClient) && Objects.equals(mContainer, that.mContainer)
                && Objects.equals(mPath, that.mPath);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(mClient, mContainer, mPath);
    }
}
