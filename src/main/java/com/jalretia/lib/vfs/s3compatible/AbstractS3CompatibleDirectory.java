/*
 * Maps a directory of the virtual file system onto the flat key space of an S3-compatible store,
 * where a directory is a key prefix ending in "/" plus an optional marker object. Child
 * directories and files are built through the factory methods of the file system returned by
 * getFS(). Remote calls such as exists, listing and create are queued on that file system's
 * activity manager and report back through promises. Listing reads the keys under the prefix and
 * turns each key into a child node, using S3CompatibleNodeIterator and getChildPath. The removal,
 * emptiness and filtered-iterator methods all build on that listing and on exists().
 */
package com.jalretia.lib.vfs.s3compatible;

import com.jalretia.lib.filter.Filter;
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
import com.jalretia.lib.vfs.VfsLog;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nullable;

public abstract class AbstractS3CompatibleDirectory implements Directory {

  /**
   * Absolute path of this directory, from which every key is derived; it also drives equality and
   * hashing.
   */
  protected final AbsolutePath mPath;

  /**
   * Lazily turns object keys under this directory's prefix into child nodes, buffering one
   * read-ahead node in mNext between hasNext and next; nothing here removes repeats, so a
   * subdirectory can be produced once per key beneath it.
   */
  protected class S3CompatibleNodeIterator implements Iterator<Node> {

    /**
     * Non-null only when hasNext has found a node that next has not yet returned.
     */
    private Node mNext = null;
    private final Iterator<String> mObjectIterator;

    public S3CompatibleNodeIterator(Iterator<String> objectIterator) {
      mObjectIterator = objectIterator;
    }

    @Override
    public boolean hasNext() {
      // Fills the slot only when it is empty, so repeated hasNext calls without next consume no
      // further keys.
      return mNext != null || readNext();
    }

    @Override
    public Node next() {
      try {
        if (mNext == null) {
          if (!readNext()) {
            throw new NoSuchElementException();
          }
        }
        return mNext;
      } finally {
        // Clears the slot on both the return and the exception path, so each buffered node is
        // handed out once.
        mNext = null;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Scans keys until one maps to a child of this directory and stores it in mNext, returning
     * false once the keys run out. A direct child whose key ends in "/" becomes a directory and
     * any other direct child becomes a file. A deeper key is reduced to its first level below
     * mPath; for example, with mPath /a and key "a/b/c.txt" the node is directory b. Keys not
     * beneath mPath are skipped.
     */
    private boolean readNext() {
      while (mObjectIterator.hasNext()) {
        String nextKey = mObjectIterator.next();
        AbsolutePath path = new AbsolutePath("/" + nextKey);
        if (path.hasParent() && path.getParent().equals(mPath)) {
          if (nextKey.endsWith("/")) {
            Directory childDirectory = resolveDirectory(path.getName());
            this.mNext = new Node(childDirectory);
            return true;
          } else {
            File childFile = resolveFile(path.getName());
            this.mNext = new Node(childFile);
            return true;
          }
        } else if (getChildPath(path) != null) {
          Directory childDirectory =
              resolveDirectory(getChildPath(path).getName());
          this.mNext = new Node(childDirectory);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Owning file system, which supplies the client, the activity manager, the root and the
   * factories for child instances.
   */
  protected abstract AbstractS3CompatibleFS getFS();

  /**
   * Constructor.
   *
   * @param path Absolute path.
   */
  public AbstractS3CompatibleDirectory(AbsolutePath path) {
    mPath = path;
  }

  @Override
  public String getName() {
    return mPath.getName();
  }

  @Override
  public AbsolutePath getPath() {
    return mPath;
  }

  @Override
  @Nullable
  public AbstractS3CompatibleDirectory getParent() {
    // Returns null when the path relative to the file system root has no parent. When the rebuilt
    // parent equals the root, the file system's own root instance is returned in its place.
    if (getPath().relativeTo(getFS().getRoot().getPath()).hasParent()) {
      AbstractS3CompatibleDirectory parent =
          getFS().buildDirectoryInstance(getPath().getParent());
      if (parent.equals(getFS().getRoot())) {
        return (AbstractS3CompatibleDirectory) getFS().getRoot();
      } else {
        return parent;
      }
    } else {
      return null;
    }
  }

  @Override
  public Future<Boolean, VfsError> exists() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(() -> {
      try {
        // Checks the marker key from getDirectoryObjectKey on the activity manager; any exception
        // becomes the promise failure.
        promise.setSuccess(getFS().getClient().checkExists(getDirectoryObjectKey()));
      } catch (Exception e) {
        promise.setFailure(VfsError.wrapIfNeeded(e));
      }
    }, "Directory exists " + getClass().getSimpleName());
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isReadable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(() -> {
      try {
        // Readability is judged only by whether the root exists, and syncAndGet blocks this
        // activity until that nested check completes.
        promise.setSuccess(getFS().getRoot().exists().syncAndGet());
      } catch (Exception e) {
        promise.setFailure(VfsError.wrapIfNeeded(e));
      }
    });
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isWriteable() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    getFS().getActivityManager().addActivity(() -> {
      try {
        // Uses the same root-existence test as isReadable.
        promise.setSuccess(getFS().getRoot().exists().syncAndGet());
      } catch (Exception e) {
        promise.setFailure(VfsError.wrapIfNeeded(e));
      }
    });
    return promise;
  }

  @Override
  public Future<Boolean, VfsError> isExecutable() {
    // Succeeds with true at once, with no remote call.
    return new VfsPromise<Boolean, VfsError>().setSuccess(true);
  }

  @Override
  public Directory resolveDirectory(String name) {
    // Accepts only single-segment names; multi-level paths must go through the RelativePath
    // overload.
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve directory with absolute path");
    }
    return getFS().buildDirectoryInstance(getPath().addChild(name));
  }

  @Override
  public Directory resolveDirectory(RelativePath path) {
    AbsolutePath absolutePath = getPath();
    // Appends each segment in order; for example, /a plus b/c gives /a/b/c.
    for (String child : path) {
      absolutePath = absolutePath.addChild(child);
    }
    return getFS().buildDirectoryInstance(absolutePath);
  }

  @Override
  public File resolveFile(RelativePath path) {
    AbsolutePath absolutePath = getPath();
    for (String child : path) {
      absolutePath = absolutePath.addChild(child);
    }
    return getFS().buildFileInstance(absolutePath);
  }

  @Override
  public File resolveFile(String name) {
    if (name.contains("/")) {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return getFS().buildFileInstance(getPath().addChild(name));
  }

  @Override
  public Future<AbstractS3CompatibleDirectory, VfsError> create() {
    final Promise<AbstractS3CompatibleDirectory, VfsError> promise = new VfsPromise<>();
    try {
      // The root's key is "", so the root writes no marker and succeeds at once. Any other
      // directory's key is at least two characters (for example "a/"), and its marker is touched
      // on the activity manager.
      if (getDirectoryKey().length() > 1) {
        getFS().getActivityManager().addActivity(() -> {
          try {
            getFS().getClient().touch(getDirectoryObjectKey());
            promise.setSuccess(this);
          } catch (final Exception e) {
            promise.setFailure(new VfsError(e));
          }
        });
      } else {
        promise.setSuccess(this);
      }
    } catch (final Throwable e) {
      promise.setFailure(VfsError.wrapIfNeeded(e));
    }
    return promise;
  }

  @Override
  public Future<AbstractS3CompatibleDirectory, VfsError> createRecursive() {
    Promise<AbstractS3CompatibleDirectory, VfsError> promise = new VfsPromise<>();
    // Ancestors are created first: the parent's createRecursive runs, and its listener then runs
    // this directory's create and blocks on it. The recursion ends at a directory whose path
    // relative to the root has no parent.
    if (getPath().relativeTo(getFS().getRoot().getPath()).hasParent()) {
      getParent()
          .createRecursive()
          .addListener(new FutureFailureListener<>(promise, (createPromise, value) -> {
            try {
              createPromise.setSuccess(create().syncAndGet());
            } catch (VfsError err) {
              createPromise.setFailure(err);
            }
          }));
    } else {
      create().addListener(new SimpleFutureListener<>(promise));
    }
    return promise;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AbstractS3CompatibleDirectory that = (AbstractS3CompatibleDirectory) o;
    // Compares the file systems with equals and the paths with Objects.equals. hashCode uses only
    // the path, which stays consistent because equal directories share a path.
    if (getFS() != null ? !getFS().equals(that.getFS()) : that.getFS() != null) {
      return false;
    }
    return Objects.equals(mPath, that.mPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mPath);
  }

  @Override
  public Future<Void, VfsError> removeIfEmpty() {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    try {
      // Runs on the calling thread and waits for the listing. Any child node fails the call with
      // an IOException wrapped in a VfsError; otherwise only the marker key is deleted.
      if (iterator().syncAndGet().hasNext()) {
        throw new VfsError(new IOException(getPath().toString() + " is not empty."));
      }
      VfsLog.Log.debug("Remove empty directory " + getDirectoryKey() + ".");
      getFS().getClient().delete(getDirectoryObjectKey());
      promise.setSuccess(null);
    } catch (Exception e) {
      promise.setFailure(VfsError.wrapIfNeeded(e));
    }
    return promise;
  }

  @Override
  public Future<Void, VfsError> removeRecursive() {
    return removeAllSubKeys(true);
  }

  protected Iterator<String> filterIteratorDirectoryObjectKey(Iterator<String> iterator) {
    // When a subclass makes the marker key differ from the prefix key, keys ending with the marker
    // key are filtered out so that the marker does not list as content. When the two keys are
    // equal, the keys pass through unchanged.
    if (!getDirectoryKey().equals(getDirectoryObjectKey())) {
      return new FilteredIterator<>(new Filter<String>() {
        @Override
        public boolean filterOut(String key) {
          return key.endsWith(getDirectoryObjectKey());
        }
      }, iterator);
    } else {
      return iterator;
    }
  }

  @Override
  public Future<Iterator<Node>, VfsError> iterator() {
    Promise<Iterator<Node>, VfsError> promise = new VfsPromise<>();
    // Fetching keys runs on the activity manager. On failure the early return prevents the promise
    // from also being set to success.
    getFS().getActivityManager().addActivity(() -> {
      Iterator<String> objectIterator;
      try {
        objectIterator =
            filterIteratorDirectoryObjectKey(getFS().getClient().getKeysWithPrefix(
                getDirectoryKey()));
      } catch (Exception e) {
        promise.setFailure(VfsError.wrapIfNeeded(e));
        return;
      }
      promise.setSuccess(new S3CompatibleNodeIterator(objectIterator));
    }, "AbstractS3Compatible directory iterator " + getDirectoryKey());
    return promise;
  }

  /**
   * Walks up from path until its parent equals mPath and returns that ancestor, which is the first
   * level below this directory, or null if path is not beneath mPath. For example, mPath /a and
   * path /a/b/c give /a/b.
   */
  protected AbsolutePath getChildPath(AbsolutePath path) {
    while (path.hasParent()) {
      if (path.getParent().equals(mPath)) {
        return path;
      }
      path = path.getParent();
    }
    return null;
  }

  @Override
  public Future<Iterator<Directory>, VfsError> directoryIterator() {
    Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
    iterator().addListener(new FutureFailureListener<>(promise, (handlePromise, nodeIterator) -> {
      // Drains the whole listing into memory and keeps only directory nodes.
      List<Directory> directories = new ArrayList<>();
      while (nodeIterator.hasNext()) {
        Node nextNode = nodeIterator.next();
        if (nextNode.isDirectory()) {
          directories.add(nextNode.getDirectory());
        }
      }
      handlePromise.setSuccess(directories.iterator());
    }));
    return promise;
  }

  @Override
  public Future<Iterator<File>, VfsError> fileIterator() {
    Promise<Iterator<File>, VfsError> promise = new VfsPromise<>();
    iterator().addListener(new FutureFailureListener<>(promise, (handlePromise, nodeIterator) -> {
      // Same as directoryIterator, but keeps only file nodes.
      List<File> files = new ArrayList<>();
      while (nodeIterator.hasNext()) {
        Node nextNode = nodeIterator.next();
        if (nextNode.isFile()) {
          files.add(nextNode.getFile());
        }
      }
      handlePromise.setSuccess(files.iterator());
    }));
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> copy(Directory destination) {
    return VfsUtils.copy(this, destination);
  }

  @Override
  public Future<Boolean, VfsError> isEmpty() {
    Promise<Boolean, VfsError> promise = new VfsPromise<>();
    iterator().addListener(
        new FutureFailureListener<>(promise, (handlePromise, iterator) -> handlePromise.setSuccess(
            !iterator.hasNext())));
    return promise;
  }

  @Override
  public Future<Void, VfsError> removeContent() {
    return removeAllSubKeys(false);
  }

  /**
   * Succeeds without deleting anything when exists() reports false. Otherwise the keys under the
   * prefix, at every depth, go to a single delete call.
   */
  protected Future<Void, VfsError> removeAllSubKeys(boolean includeSelf) {
    Promise<Void, VfsError> promise = new VfsPromise<>();
    exists().addListener(new FutureFailureListener<>(promise, (handlePromise, exists) -> {
      if (exists) {
        try {
          Iterator<String> iterator = getFS().getClient().getKeysWithPrefixIncludeAllSubKeys(
              getDirectoryKey());
          // With includeSelf, the marker key is appended so the directory itself is removed.
          // Without it, the marker is filtered out so that only the content goes.
          if (includeSelf) {
            iterator = new IteratorAggregator<>(iterator, Collections.singletonList(
                getDirectoryObjectKey()).iterator());
          } else {
            iterator = filterIteratorDirectoryObjectKey(iterator);
          }
          getFS().getClient().delete(iterator);
          handlePromise.setSuccess(null);
        } catch (Exception err) {
          handlePromise.setFailure(VfsError.wrapIfNeeded(err));
        }
      } else {
        handlePromise.setSuccess(null);
      }
    }));
    return promise;
  }

  public String getDirectoryKey() {
    return getDirectoryKey(mPath);
  }

  public String getDirectoryObjectKey() {
    // Marker object key, which here equals the prefix key; a subclass may override it.
    return getDirectoryKey();
  }

  public static String getDirectoryKey(AbsolutePath path) {
    // The root "/" maps to the empty key, and any other path maps to its relative form plus "/",
    // so /a/b gives "a/b/".
    return path.toString().equals("/") ? "" : path.toRelative().toString() + "/";
  }

  @Override
  public Future<Long, VfsError> size() {
    // Reports size 0 without querying the store.
    return new VfsPromise<Long, VfsError>().setSuccess(0L);
  }
}
