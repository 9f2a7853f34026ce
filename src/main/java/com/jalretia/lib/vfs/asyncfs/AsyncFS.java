/*
 * Exposes a real local directory as a ZxVFS whose root AsyncDirectory is built from that
 * directory's path. Space figures come from java.io.File on the real root. Bulk delete works entry
 * by entry: it checks that the path lies under the root, deletes it, drops the entry on success
 * and records the error message on failure. subFS builds a new AsyncFS whose real root is a
 * directory resolved from this filesystem's root.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.BulkDeleteEntries;
import com.jalretia.lib.vfs.BulkDeleteEntry;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.InvalidBlobPathError;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.StoreType;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class AsyncFS implements ZxVFS {

    /**
     * The root is named "/" but carries the real absolute path, so children resolved from it get
     * real disk paths.
     */
    private final AsyncDirectory mRoot;
    /**
     * Backs the space queries, the name, toString and the containment check in delete.
     */
    private final File mRealRoot;

    public AsyncFS(final AbsolutePath realRoot) {
        mRealRoot = new File(realRoot.toString());
        mRoot = new AsyncDirectory(this, "/", realRoot);
    }

    protected AsyncFS(final AsyncFS fs, final RelativePath relative) {
        // The new filesystem's real root is the path of the directory resolved from this root, so
        // it only sees that subtree.
        this(fs.getRoot().resolveDirectory(relative).getPath());
    }

    @Override
    public Directory getRoot() {
        return mRoot;
    }

    @Override
    public long getAvailableSpace() {
        return mRealRoot.getUsableSpace();
    }

    @Override
    public long getTotalSpace() {
        return mRealRoot.getTotalSpace();
    }

    @Override
    public boolean hasReadCapability() {
        return true;
    }

    @Override
    public boolean hasWriteCapability() {
        return true;
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.LOCAL;
    }

    @Override
    public BulkDeleteEntries delete(BulkDeleteEntries bulkData) {
        // Each entry is handled independently, so one failure does not stop the rest of the batch.
        final Iterator<BulkDeleteEntry> iterator = bulkData.entryIterator();
        while (iterator.hasNext()) {
            final BulkDeleteEntry entry = iterator.next();
            try {
                // Compared name by name after resolving "..", so a sibling folder sharing the
                // root's prefix, or a path climbing out of it, counts as outside.
                if (!Paths.get(entry.getPath()).normalize().startsWith(mRealRoot.getAbsoluteFile().toPath().normalize())) {
                    throw new VfsError(new InvalidBlobPathError(entry.getPath()));
                }

                if (entry.isDirectory()) {
                    // Commons IO deletes the directory recursively and throws IOException if
                    // something cannot be removed.
                    FileUtils.deleteDirectory(new File(entry.getPath()));
                } else {
                    // A file that is already gone counts as deleted; one that stays throws.
                    Files.deleteIfExists(Paths.get(entry.getPath()));
                }

                // Removing successful entries means that after the loop the batch holds only the
                // entries that failed, each with its message.
                bulkData.remove(entry.getPath());
            } catch (final IOException err) {
                // I/O failures and paths outside the root are both recorded on the entry, and the
                // loop continues.
                bulkData.setMessage(entry.getPath(), err.getMessage());
            } catch (final VfsError err) {
                bulkData.setMessage(entry.getPath(), err.getMessage());
            }
        }
        return bulkData;
    }

    @Override
    public String getName() {
        return mRealRoot.getName();
    }

    @Override
    public int getBulkDeleteSize() {
        return 0;
    }

    @Override
    public String normalizePath(AbsolutePath resolvedPath) {
        // The resolved path is returned unchanged as its string form.
        return resolvedPath.toString();
    }

    @Override
    public ZxVFS subFS(String fsRoot) {
        RelativePath relativePath;
        // A leading slash is read as an AbsolutePath and converted with toRelative, so "/a" and
        // "a" both reach the constructor as a RelativePath.
        if (fsRoot.startsWith("/")) {
            relativePath = new AbsolutePath(fsRoot).toRelative();
        } else {
            relativePath = new RelativePath(fsRoot);
        }
        return new AsyncFS(this, relativePath);
    }

    public void startup() {

    }

    public String toString() {
        // Returns the real root's absolute path on disk.
        return mRealRoot.getAbsolutePath();
    }
}
