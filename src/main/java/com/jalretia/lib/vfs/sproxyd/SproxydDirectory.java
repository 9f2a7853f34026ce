/*
 * Represents a directory on Sproxyd as a single marker object whose key is the relative path plus
 * a trailing slash, with the root mapped to an empty key. Existence and creation go through the
 * file system's client on its activity manager and report through promises, while removal runs on
 * the calling thread. Child listing is not backed by storage: every iterator is empty, isEmpty is
 * true and size is 0. As a result, removeIfEmpty and removeRecursive just delete the marker.
 */
package com.jalretia.lib.vfs.sproxyd;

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
import com.jalretia.lib.vfs.VfsLog;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.sproxyd.exception.http.LockedResource;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

public class SproxydDirectory implements Directory {

    private final SproxydFS fs;
    private final AbsolutePath path;

    public SproxydDirectory(SproxydFS fs, AbsolutePath path) {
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

    /**
     * Parenthood is judged on the path relative to the file system root, and null comes back when
     * that relative path has no parent. When the built parent equals the root, the file system's
     * own root instance is returned instead of a new one.
     */
    @Override
    public Directory getParent() {
        if (this.getPath().relativeTo(fs.getRoot().getPath()).hasParent()) {
            final SproxydDirectory parent = fs.buildDirectoryInstance(
                    this.getPath().getParent()
            );
            if (parent.equals(fs.getRoot())) {
                return fs.getRoot();
            } else {
                return parent;
            }
        } else {
            return null;
        }
    }


    /**
     * The trailing slash keeps a directory key apart from the key of a file at the same path,
     * since file keys use the relative path with no slash.
     */
    private String getDirectoryKey() {
        if (path.toString().equals("/")) return "";
        return path.toRelative().toString() + "/";
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        final Promise<Boolean, VfsError> promise = new VfsPromise<>();

        // The root's empty key is answered as existing without a remote call; every other key goes
        // through the client's cached existence check. The string names the activity for the
        // activity manager.
        fs.getActivityManager().addActivity(() -> {
            try {
                if (getDirectoryKey().isEmpty()) {
                    promise.setSuccess(true);
                } else {
                    promise.setSuccess(fs.getClient().checkExists(getDirectoryKey()));
                }
            } catch (Exception e) {
                promise.setFailure(VfsError.wrapIfNeeded(e));
            }
        }, "Directory exists " + this.getClass().getSimpleName());

        return promise;
    }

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
        // Only a single path segment is accepted here; a multi-level path must go through the
        // RelativePath overload.
        if (name.contains("/"))
            throw new RuntimeException("Cannot resolve directory with absolute path");
        return fs.buildDirectoryInstance(this.getPath().addChild(name));
    }

    @Override
    public Directory resolveDirectory(RelativePath path) {
        AbsolutePath absolutePath = this.getPath();
        // Segments are appended in order, so a relative path a/b under /x yields /x/a/b.
        for (String child : path) {
            absolutePath = absolutePath.addChild(child);
        }
        return fs.buildDirectoryInstance(absolutePath);
    }

    @Override
    public File resolveFile(RelativePath path) {
        AbsolutePath absolutePath = this.getPath();
        for (String child : path) {
            absolutePath = absolutePath.addChild(child);
        }
        return fs.buildFileInstance(absolutePath);
    }

    @Override
    public File resolveFile(String name) {
        if (name.contains("/"))
            throw new RuntimeException("Cannot resolve file with absolute path");
        return fs.buildFileInstance(this.getPath().addChild(name));
    }

    @Override
    public Future<? extends Directory, VfsError> create() {
        Promise<SproxydDirectory, VfsError> promise = new VfsPromise<>();
        try {
            // Any non-root key ends with a slash after at least one character, so only the root's
            // empty key skips the remote touch and succeeds at once.
            if (getDirectoryKey().length() > 1) {
                fs.getActivityManager().addActivity(() -> {
                    try {
                        fs.getClient().touch(getDirectoryKey());
                        promise.setSuccess(this);
                    } catch (LockedResource ignore) {
                        VfsLog.Log.debug("locked resource ignored for directory " + getDirectoryKey());
                        promise.setSuccess(this);
                    } catch (Exception e) {
                        promise.setFailure(new VfsError(e));
                    }

                });
            } else {
                promise.setSuccess(this);
            }
        } catch (Throwable e) {
            promise.setFailure(VfsError.wrapIfNeeded(e));
        }
        return promise;
    }

    @Override
    public Future<? extends Directory, VfsError> createRecursive() {
        Promise<Directory, VfsError> promise = new VfsPromise<>();
        // When a parent exists below the root, the whole parent chain is created first. This
        // directory's marker is written only inside the callback that runs after the parent's
        // future completes, so markers appear top-down. At the top level, create's result is
        // forwarded straight to the promise.
        if (this.getPath().relativeTo(fs.getRoot().getPath()).hasParent()) {
            final Directory parent = getParent();

            parent.createRecursive().addListener(new FutureFailureListener<>(promise, (createPromise, createdParent) -> {
                try {
                    createPromise.setSuccess(create().syncAndGet());
                } catch (VfsError vfsError) {
                    createPromise.setFailure(vfsError);
                }
            }));
        } else {
            create().addListener(new SimpleFutureListener<>(promise));
        }
        return promise;
    }

    @Override
    public Future<Void, VfsError> removeIfEmpty() {
        Promise<Void, VfsError> promise = new VfsPromise<>();

        try {
            // Because iterator() always returns an empty iterator, this check never finds
            // children, and the marker key is always deleted.
            if (iterator().syncAndGet().hasNext()) {
                throw new VfsError(new IOException(this.getPath().toString() + " is not empty."));
            }
            VfsLog.Log.debug("Remove empty directory " + getDirectoryKey() + ".");
            fs.getClient().delete(getDirectoryKey());
            promise.setSuccess(null);
        } catch (Exception e) {
            promise.setFailure(VfsError.wrapIfNeeded(e));
        }
        return promise;
    }

    @Override
    public Future<Void, VfsError> removeRecursive() {
        // With no listing there is no content to walk, so only this directory's marker is removed.
        return removeIfEmpty();
    }

    @Override
    public Future<Iterator<Node>, VfsError> iterator() {
        // Storage is not listed; each iterator method returns an already completed, empty result.
        return new VfsPromise<Iterator<Node>, VfsError>().setSuccess(Collections.emptyIterator());
    }

    @Override
    public Future<Iterator<Directory>, VfsError> directoryIterator() {
        return new VfsPromise<Iterator<Directory>, VfsError>().setSuccess(Collections.emptyIterator());
    }

    @Override
    public Future<Iterator<File>, VfsError> fileIterator() {
        return new VfsPromise<Iterator<File>, VfsError>().setSuccess(Collections.emptyIterator());
    }

    @Override
    public Future<WriteInfo, VfsError> copy(Directory destination) {
        // The copy work is delegated to the shared utility, which sees this directory's empty
        // iterators.
        return VfsUtils.copy(this, destination);
    }

    @Override
    public Future<Boolean, VfsError> isEmpty() {
        return new VfsPromise<Boolean, VfsError>().setSuccess(true);
    }

    @Override
    public Future<Void, VfsError> removeContent() {
        return new VfsPromise<Void, VfsError>().setSuccess(null);
    }

    @Override
    public Future<Long, VfsError> size() {
        return new VfsPromise<Long, VfsError>().setSuccess(0L);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SproxydDirectory that = (SproxydDirectory) o;
        // Directories are equal only when they share the same file system object and the same
        // absolute path.
        return Objects.equals(fs, that.fs) &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fs, path);
    }
}
