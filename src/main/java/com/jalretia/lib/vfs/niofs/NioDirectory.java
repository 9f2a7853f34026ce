package com.jalretia.lib.vfs.niofs;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * A directory on the local disk: its absolute path is the real path on disk. Every operation runs
 * on the caller's thread and returns an already completed future. Children are built by the
 * subclass's resolveDirectory(String) and resolveFile(String), so listings and relative
 * resolution give instances of the subclass. An operation on a directory that is not on disk
 * fails with DirectoryDoesNotExist.
 */
public abstract class NioDirectory implements Directory {

    protected final ZxVFS mNioFS;
    protected final AbsolutePath mAbsolutePath;
    private final String mName;

    /**
     * The name is kept as given, so the root of a filesystem can be named "/" while its path is
     * the real directory on disk.
     */
    public NioDirectory(ZxVFS nioFS, String name, AbsolutePath path) {
        mNioFS = nioFS;
        mName = name;
        mAbsolutePath = path;
    }

    /**
     * True only for an existing directory; a file at this path does not count.
     */
    protected boolean internalExists() {
        return Files.isDirectory(toNioPath());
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

    /**
     * The filesystem's root has no parent and gives null. The root's own instance is returned for
     * its children; deeper parents are resolved from the root, so they are of the subclass too.
     */
    @Override
    public Directory getParent() {
        final Directory root = mNioFS.getRoot();
        if (mAbsolutePath.equals(root.getPath()) || !mAbsolutePath.hasParent()) {
            return null;
        }
        final AbsolutePath parentPath = mAbsolutePath.getParent();
        if (parentPath.equals(root.getPath())) {
            return root;
        }
        return root.resolveDirectory(parentPath.relativeTo(root.getPath()));
    }

    @Override
    public Future<Boolean, VfsError> exists() {
        return new VfsPromise<Boolean, VfsError>().setSuccess(internalExists());
    }

    @Override
    public Future<Boolean, VfsError> isReadable() {
        return new VfsPromise<Boolean, VfsError>().setSuccess(internalExists() && Files.isReadable(toNioPath()));
    }

    @Override
    public Future<Boolean, VfsError> isWriteable() {
        return new VfsPromise<Boolean, VfsError>().setSuccess(internalExists() && Files.isWritable(toNioPath()));
    }

    @Override
    public Future<Boolean, VfsError> isExecutable() {
        return new VfsPromise<Boolean, VfsError>().setSuccess(internalExists() && Files.isExecutable(toNioPath()));
    }

    /**
     * Walks the path one segment at a time through resolveDirectory(String). An empty path gives
     * this directory.
     */
    @Override
    public Directory resolveDirectory(RelativePath path) {
        Directory directory = this;
        for (String token : path) {
            if (!token.isEmpty()) {
                directory = directory.resolveDirectory(token);
            }
        }
        return directory;
    }

    /**
     * All segments but the last are directories; the last one names the file. An empty path
     * names no file and throws.
     */
    @Override
    public File resolveFile(RelativePath path) {
        final List<String> tokens = new ArrayList<>();
        for (String token : path) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        if (tokens.isEmpty()) {
            throw new RuntimeException("Cannot resolve a file from an empty path.");
        }
        Directory directory = this;
        for (String token : tokens.subList(0, tokens.size() - 1)) {
            directory = directory.resolveDirectory(token);
        }
        return directory.resolveFile(tokens.get(tokens.size() - 1));
    }

    /**
     * An existing directory is left as it is. A missing parent fails with DirectoryDoesNotExist
     * naming the parent.
     */
    @Override
    public Future<Directory, VfsError> create() {
        final VfsPromise<Directory, VfsError> promise = new VfsPromise<>();
        try {
            if (!internalExists()) {
                Files.createDirectory(toNioPath());
            }
            return promise.setSuccess(this);
        } catch (NoSuchFileException e) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath.getParent()));
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    @Override
    public Future<Directory, VfsError> createRecursive() {
        final VfsPromise<Directory, VfsError> promise = new VfsPromise<>();
        try {
            Files.createDirectories(toNioPath());
            return promise.setSuccess(this);
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * A directory that holds anything is refused with an error saying it is not empty.
     */
    @Override
    public Future<Void, VfsError> removeIfEmpty() {
        final VfsPromise<Void, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
        }
        try {
            Files.delete(toNioPath());
            return promise.setSuccess(null);
        } catch (DirectoryNotEmptyException e) {
            return promise.setFailure(new VfsError(new IOException(mAbsolutePath + " is not empty.", e)));
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    @Override
    public Future<Void, VfsError> removeRecursive() {
        final VfsPromise<Void, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
        }
        try {
            FileUtils.deleteDirectory(toNioPath().toFile());
            return promise.setSuccess(null);
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * Deletes every child and keeps the directory itself.
     */
    @Override
    public Future<Void, VfsError> removeContent() {
        final VfsPromise<Void, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
        }
        try {
            FileUtils.cleanDirectory(toNioPath().toFile());
            return promise.setSuccess(null);
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * Direct children only, sorted by name; subdirectories become directory nodes and everything
     * else file nodes. The listing is read whole before the future completes.
     */
    @Override
    public Future<Iterator<Node>, VfsError> iterator() {
        final VfsPromise<Iterator<Node>, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
        }
        try (Stream<Path> children = Files.list(toNioPath())) {
            final List<Node> nodes = new ArrayList<>();
            for (Path child : children.sorted().collect(Collectors.toList())) {
                final String name = child.getFileName().toString();
                nodes.add(Files.isDirectory(child) ? new Node(resolveDirectory(name)) : new Node(resolveFile(name)));
            }
            return promise.setSuccess(nodes.iterator());
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    @Override
    public Future<Iterator<Directory>, VfsError> directoryIterator() {
        final VfsPromise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();
        try {
            final List<Directory> directories = new ArrayList<>();
            final Iterator<Node> nodes = iterator().syncAndGet();
            while (nodes.hasNext()) {
                final Node node = nodes.next();
                if (node.isDirectory()) {
                    directories.add(node.getDirectory());
                }
            }
            return promise.setSuccess(directories.iterator());
        } catch (VfsError e) {
            return promise.setFailure(e);
        }
    }

    @Override
    public Future<Iterator<File>, VfsError> fileIterator() {
        final VfsPromise<Iterator<File>, VfsError> promise = new VfsPromise<>();
        try {
            final List<File> files = new ArrayList<>();
            final Iterator<Node> nodes = iterator().syncAndGet();
            while (nodes.hasNext()) {
                final Node node = nodes.next();
                if (node.isFile()) {
                    files.add(node.getFile());
                }
            }
            return promise.setSuccess(files.iterator());
        } catch (VfsError e) {
            return promise.setFailure(e);
        }
    }

    @Override
    public Future<Boolean, VfsError> isEmpty() {
        final VfsPromise<Boolean, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
        }
        try (Stream<Path> children = Files.list(toNioPath())) {
            return promise.setSuccess(!children.findAny().isPresent());
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * The total size in bytes of every file in the tree below this directory.
     */
    @Override
    public Future<Long, VfsError> size() {
        final VfsPromise<Long, VfsError> promise = new VfsPromise<>();
        if (!internalExists()) {
            return promise.setFailure(new DirectoryDoesNotExist(mAbsolutePath));
        }
        try {
            return promise.setSuccess(FileUtils.sizeOfDirectory(toNioPath().toFile()));
        } catch (RuntimeException e) {
            return promise.setFailure(VfsError.wrapIfNeeded(e));
        }
    }

    /**
     * Consistent with the subclasses' equals, which compare the filesystem and the path.
     */
    @Override
    public int hashCode() {
        return mAbsolutePath.hashCode();
    }
}
