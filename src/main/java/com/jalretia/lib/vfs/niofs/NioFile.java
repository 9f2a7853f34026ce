package com.jalretia.lib.vfs.niofs;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A file on the local disk: its absolute path is the real path on disk, inside its parent
 * directory. Every operation runs on the caller's thread and returns an already completed future.
 * Reading, sizing, renaming or removing a file that is not on disk fails with FileDoesNotExist.
 */
public abstract class NioFile implements File {

    protected final ZxVFS mNioFS;
    protected final AbsolutePath mAbsolutePath;
    private final Directory mParent;
    private final String mName;

    public NioFile(ZxVFS nioFS, Directory parent, String name) {
        mNioFS = nioFS;
        mParent = parent;
        mName = name;
        mAbsolutePath = parent.getPath().addChild(name);
    }

    /**
     * True only for an existing regular file; a directory at this path does not count.
     */
    protected boolean internalExists() {
        return Files.isRegularFile(toNioPath());
    }

    protected Path toNioPath() {
        return Paths.get(mAbsolutePath.toString());
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public AbsolutePath getPath() {
        return mAbsolutePath;
    }

    @Override
    public Directory getParent() {
        return mParent;
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        return new VfsPromise<Boolean, VfsError>().setSuccess(internalExists());
    }

    @Override
    public Future<Boolean, VfsError> isReadable() {
        return new VfsPromise<Boolean, VfsError>().setSuccess(internalExists() && Files.isReadable(toNioPath()));
    }

    /**
     * A missing file is writeable when its parent directory is, since writing creates it there.
     */
    @Override
    public Future<Boolean, VfsError> isWriteable() {
        if (internalExists()) {
            return new VfsPromise<Boolean, VfsError>().setSuccess(Files.isWritable(toNioPath()));
        }
        final Path parent = toNioPath().getParent();
        return new VfsPromise<Boolean, VfsError>().setSuccess(Files.isDirectory(parent) && Files.isWritable(parent));
    }

    @Override
    public Future<byte[], VfsError> readAll() {
        return VfsUtils.readAll(this);
    }

    @Override
    public Future<Long, VfsError> size() {
        final VfsPromise<Long, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new FileDoesNotExist(mAbsolutePath));
        }
        try {
            return promise.setSuccess(Files.size(toNioPath()));
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * Milliseconds since the epoch.
     */
    @Override
    public Future<Long, VfsError> lastModified() {
        final VfsPromise<Long, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new FileDoesNotExist(mAbsolutePath));
        }
        try {
            return promise.setSuccess(Files.getLastModifiedTime(toNioPath()).toMillis());
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * An existing file keeps its content. The parent directory must exist: a missing one fails
     * with DirectoryDoesNotExist.
     */
    @Override
    public Future<File, VfsError> create() {
        final VfsPromise<File, VfsError> promise = new VfsPromise<>();
        try {
            if (!internalExists()) {
                Files.createFile(toNioPath());
            }
            return promise.setSuccess(this);
        } catch (NoSuchFileException e) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath.getParent()));
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    @Override
    public Future<Void, VfsError> remove() {
        final VfsPromise<Void, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new FileDoesNotExist(mAbsolutePath));
        }
        try {
            Files.delete(toNioPath());
            return promise.setSuccess(null);
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * Moves the file to the new name in the same directory, replacing a file already there. This
     * instance keeps its old path.
     */
    @Override
    public Future<Void, VfsError> rename(String name) {
        final VfsPromise<Void, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new FileDoesNotExist(mAbsolutePath));
        }
        try {
            final File destination = mParent.resolveFile(name);
            Files.move(toNioPath(), Paths.get(destination.getPath().toString()), StandardCopyOption.REPLACE_EXISTING);
            return promise.setSuccess(null);
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        } catch (RuntimeException e) {
            return promise.setFailure(VfsError.wrapIfNeeded(e));
        }
    }

    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
        return openOutputStreamWrapper(0);
    }

    /**
     * The file is cut to truncateAt bytes and writing continues from there.
     */
    @Override
    public OutputStreamFileWriterWrapper openOutputStreamWrapper(long truncateAt) throws VfsError {
        final FileStreamWriter writer = openWriterStream();
        try {
            writer.truncate(truncateAt).syncAndGet();
        } catch (VfsError e) {
            VfsUtils.closeQuietly(writer);
            throw e;
        }
        return new OutputStreamFileWriterWrapper(writer);
    }

    @Override
    public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
        return new InputStreamFileReaderWrapper(openReaderStream());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final NioFile other = (NioFile) obj;
        return mNioFS.equals(other.mNioFS) && mAbsolutePath.equals(other.mAbsolutePath);
    }

    @Override
    public int hashCode() {
        return mAbsolutePath.hashCode();
    }
}
