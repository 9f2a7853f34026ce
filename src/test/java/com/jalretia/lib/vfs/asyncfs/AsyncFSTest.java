/*
 * Exercises AsyncFS, the VFS implementation over files on disk, rooted at a JUnit temp directory
 * that is created fresh for each test. Most calls return futures that the tests wait on with
 * syncAndGet, and the results are checked both through the VFS and directly with java.nio Files.
 * The tests cover directory creation, file streams, listing, copy, rename, remove, bulk delete,
 * and sub file systems with space reporting. They also check the error each operation raises on a
 * missing node. The write and read helpers go through the asynchronous stream API, so each test
 * can set or check content in one call.
 */
package com.jalretia.lib.vfs.asyncfs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.BulkDeleteEntries;
import com.jalretia.lib.vfs.BulkDeleteEntry;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncFSTest {

    @TempDir
    Path mDisk;
    AsyncFS mFS;
    Directory mRoot;

    @BeforeEach
    void setUp() {
        mFS = new AsyncFS(new AbsolutePath(mDisk.toString()));
        mRoot = mFS.getRoot();
    }

    /**
     * Waits on both the write future and the close future before returning.
     */
    private static void write(File file, String text) throws VfsError {
        FileStreamWriter writer = file.openWriterStream();
        writer.write(Unpooled.copiedBuffer(text, UTF_8)).syncAndGet();
        writer.close().syncAndGet();
    }

    private static String read(File file) throws VfsError {
        return new String(file.readAll().syncAndGet(), UTF_8);
    }

    @Test
    void createsDirectoriesOnDisk() throws Exception {
        Directory a = mRoot.resolveDirectory("a");
        assertFalse(a.exists().syncAndGet());
        a.create().syncAndGet();
        // Creating a directory that already exists succeeds again.
        a.create().syncAndGet();
        assertTrue(Files.isDirectory(mDisk.resolve("a")));

        Directory deep = mRoot.resolveDirectory(new RelativePath("x/y/z"));
        // create makes only the last level and fails with DirectoryDoesNotExist when the parent is
        // missing; createRecursive makes every missing level.
        assertThrows(DirectoryDoesNotExist.class, () -> deep.create().syncAndGet());
        deep.createRecursive().syncAndGet();
        assertTrue(Files.isDirectory(mDisk.resolve("x/y/z")));
        assertEquals(mRoot.resolveDirectory(new RelativePath("x/y")), deep.getParent());
        // The parent of a first-level directory is the root object itself, not merely an equal
        // one.
        assertSame(mRoot, mRoot.resolveDirectory("x").getParent());
    }

    @Test
    void writesAndReadsFiles() throws Exception {
        File file = mRoot.resolveFile("f.txt");
        write(file, "hello world");
        assertTrue(file.exists().syncAndGet());
        assertEquals(11L, file.size().syncAndGet());
        // lastModified is in milliseconds and matches the file time on disk.
        assertEquals(Files.getLastModifiedTime(mDisk.resolve("f.txt")).toMillis(), file.lastModified().syncAndGet());
        assertEquals("hello world", read(file));

        FileStreamReader reader = file.openReaderStream();
        ByteBuf buffer = Unpooled.buffer(5);
        // The read stops at the buffer's 5 writable bytes, giving "hello".
        reader.read(buffer).syncAndGet();
        assertEquals("hello", buffer.toString(UTF_8));
        reader.close().syncAndGet();
        // A read that fails, here on the closed channel, fails its future.
        Future<Void, VfsError> failedRead = reader.read(buffer);
        // await reports that the failed read has completed, so the syncAndGet below does not
        // block.
        assertTrue(failedRead.await(10, TimeUnit.SECONDS));
        assertThrows(VfsError.class, failedRead::syncAndGet);

        try (OutputStream out = mRoot.resolveFile("g.txt").openOutputStreamWrapper()) {
            out.write("streamed".getBytes(UTF_8));
        }
        try (InputStream in = mRoot.resolveFile("g.txt").openInputStreamWrapper()) {
            assertEquals("streamed", new String(in.readAllBytes(), UTF_8));
        }
        // Writing over a file replaces its whole content.
        try (OutputStream out = mRoot.resolveFile("g.txt").openOutputStreamWrapper()) {
            out.write("xyz".getBytes(UTF_8));
        }
        assertEquals("xyz", read(mRoot.resolveFile("g.txt")));
        // Writing from offset 5 keeps "hello" and ends the file after the written byte, so "hello
        // world" becomes "hello!".
        try (OutputStream out = file.openOutputStreamWrapper(5)) {
            out.write("!".getBytes(UTF_8));
        }
        assertEquals("hello!", read(file));
    }

    @Test
    void listsDirectChildrenAsAsyncNodes() throws Exception {
        Directory d = mRoot.resolveDirectory("d");
        d.resolveDirectory("sub").createRecursive().syncAndGet();
        write(d.resolveFile("f.txt"), "x");

        Iterator<Node> nodes = d.iterator().syncAndGet();
        // In this listing the file f.txt comes first and the directory sub second, and file nodes
        // are AsyncFile instances.
        Node first = nodes.next();
        assertTrue(first.isFile());
        assertInstanceOf(AsyncFile.class, first.getFile());
        assertEquals("sub", nodes.next().getDirectory().getName());
        assertFalse(nodes.hasNext());

        // directoryIterator and fileIterator each list only their own kind of child.
        Iterator<Directory> dirs = d.directoryIterator().syncAndGet();
        assertEquals(d.resolveDirectory("sub"), dirs.next());
        assertFalse(dirs.hasNext());
        Iterator<File> files = d.fileIterator().syncAndGet();
        assertEquals("x", read(files.next()));
        assertFalse(files.hasNext());

        assertFalse(d.isEmpty().syncAndGet());
        // d holds a file and a directory, so it is not empty, while sub has no children.
        assertTrue(d.resolveDirectory("sub").isEmpty().syncAndGet());
    }

    @Test
    void copiesFilesAndTrees() throws Exception {
        Directory src = mRoot.resolveDirectory(new RelativePath("src/in"));
        src.createRecursive().syncAndGet();
        write(src.resolveFile("a"), "aaa");
        File top = mRoot.resolveFile(new RelativePath("src/top"));
        write(top, "top");

        // Copying a file creates the missing parent directories new/dir of the target.
        top.copy(mRoot.resolveFile(new RelativePath("new/dir/top"))).syncAndGet();
        assertEquals("top", new String(Files.readAllBytes(mDisk.resolve("new/dir/top")), UTF_8));

        // Copying a directory copies its files and subdirectories, and the source stays in place.
        mRoot.resolveDirectory("src").copy(mRoot.resolveDirectory("dst")).syncAndGet();
        assertEquals("aaa", read(mRoot.resolveFile(new RelativePath("dst/in/a"))));
        assertEquals("top", read(mRoot.resolveFile(new RelativePath("dst/top"))));
        assertEquals("top", read(top));
    }

    @Test
    void renamesWithinItsDirectory() throws Exception {
        File file = mRoot.resolveFile("old");
        write(file, "content");
        write(mRoot.resolveFile("new"), "replaced");
        // rename takes a new name within the same directory and replaces an existing file of that
        // name; the old path no longer exists afterwards.
        file.rename("new").syncAndGet();
        assertFalse(file.exists().syncAndGet());
        assertEquals("content", read(mRoot.resolveFile("new")));
    }

    @Test
    void removesFilesAndDirectories() throws Exception {
        Directory d = mRoot.resolveDirectory("d");
        d.resolveDirectory("e").createRecursive().syncAndGet();
        File file = d.resolveFile("f");
        write(file, "x");

        // removeIfEmpty refuses a directory that holds anything, with "not empty" in the message,
        // and leaves it on disk.
        VfsError refused = assertThrows(VfsError.class, () -> d.removeIfEmpty().syncAndGet());
        assertTrue(refused.getMessage().contains("not empty"), refused.getMessage());
        assertTrue(d.exists().syncAndGet());

        file.remove().syncAndGet();
        assertFalse(Files.exists(mDisk.resolve("d/f")));
        d.resolveDirectory("e").removeIfEmpty().syncAndGet();
        assertTrue(d.isEmpty().syncAndGet());

        write(d.resolveFile("g"), "x");
        // removeContent empties the directory but keeps the directory itself.
        d.removeContent().syncAndGet();
        assertTrue(d.exists().syncAndGet());
        assertTrue(d.isEmpty().syncAndGet());

        d.resolveDirectory("h").create().syncAndGet();
        // removeRecursive deletes the directory together with everything below it.
        d.removeRecursive().syncAndGet();
        assertFalse(Files.exists(mDisk.resolve("d")));
    }

    @Test
    void bulkDeleteKeepsOnlyEntriesItCannotDelete() throws Exception {
        Directory d = mRoot.resolveDirectory("d");
        d.resolveDirectory("deep").createRecursive().syncAndGet();
        File file = mRoot.resolveFile("f");
        write(file, "x");
        String outside = "/not/below/the/root";

        // delete returns only the entries it could not remove; true marks d as a directory, which
        // goes together with its subdirectory deep.
        BulkDeleteEntries left = mFS.delete(new BulkDeleteEntries()
            .add(new BulkDeleteEntry(d.getPath().toString(), true))
            .add(new BulkDeleteEntry(file.getPath().toString(), false))
            .add(new BulkDeleteEntry(outside, false)));

        assertEquals(1, left.size());
        // The entry outside the root is the one kept, with a message saying its path is not a
        // valid blob path.
        assertTrue(left.getBulkDeleteEntry(outside).getMessage().contains(outside + " is not a valid blob path"));
        assertFalse(d.exists().syncAndGet());
        assertFalse(file.exists().syncAndGet());

        // A sibling sharing the root's name as a prefix, a path climbing out of the root, and a
        // non-empty folder given as a file all stay, and so do their entries.
        Path inner = Files.createDirectories(mDisk.resolve("in"));
        Path sibling = Files.writeString(mDisk.resolve("inner"), "x");
        Path other = Files.writeString(mDisk.resolve("other"), "x");
        Path full = Files.createDirectories(inner.resolve("full"));
        Files.writeString(full.resolve("f"), "x");
        // This file system is rooted at <temp>/in, so both <temp>/inner and <temp>/other lie
        // outside its root.
        left = new AsyncFS(new AbsolutePath(inner.toString())).delete(new BulkDeleteEntries()
            .add(new BulkDeleteEntry(sibling.toString(), false))
            .add(new BulkDeleteEntry(inner + "/../other", false))
            .add(new BulkDeleteEntry(full.toString(), false)));
        assertEquals(3, left.size());
        assertTrue(Files.exists(sibling) && Files.exists(other) && Files.exists(full));
    }

    @Test
    void subFSIsRootedBelowAndReportsSpace() throws Exception {
        mRoot.resolveDirectory("sub").create().syncAndGet();
        write(mRoot.resolveFile(new RelativePath("sub/f")), "inner");
        // subFS accepts the name with or without a leading slash and gives the same root below
        // this one.
        for (String name : new String[]{"sub", "/sub"}) {
            ZxVFS sub = mFS.subFS(name);
            assertEquals(mDisk.resolve("sub").toString(), sub.getRoot().getPath().toString());
            assertEquals("inner", read(sub.getRoot().resolveFile("f")));
        }
        // Both space figures come from the disk under the temp directory, and the total is never
        // less than the available space.
        assertTrue(mFS.getAvailableSpace() > 0);
        assertTrue(mFS.getTotalSpace() >= mFS.getAvailableSpace());
    }

    @Test
    void missingNodesFailWithTheirErrors() {
        File missing = mRoot.resolveFile("none");
        // openReaderStream throws at once instead of failing a future, and the message ends with
        // the missing path.
        FileDoesNotExist error = assertThrows(FileDoesNotExist.class, missing::openReaderStream);
        assertEquals("File does not exist " + missing.getPath(), error.getMessage());
        assertThrows(FileDoesNotExist.class, () -> missing.readAll().syncAndGet());
        assertThrows(FileDoesNotExist.class, () -> missing.size().syncAndGet());
        assertThrows(FileDoesNotExist.class, () -> missing.remove().syncAndGet());
        assertThrows(FileDoesNotExist.class, () -> missing.copy(mRoot.resolveFile("c")).syncAndGet());

        Directory gone = mRoot.resolveDirectory("gone");
        assertThrows(DirectoryDoesNotExist.class, () -> gone.iterator().syncAndGet());
        assertThrows(DirectoryDoesNotExist.class, () -> gone.removeIfEmpty().syncAndGet());
        // Opening a writer for a file whose directory is missing fails with DirectoryDoesNotExist
        // rather than FileDoesNotExist.
        assertThrows(DirectoryDoesNotExist.class, () -> gone.resolveFile("f").openWriterStream());
    }
}
