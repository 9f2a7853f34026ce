/*
 * Runs RootDirectory over an OpenIOClient against an in-process server that is started once for
 * the class. Before each test, a static counter gives a new account name, and the test gets a new
 * client and root for it, so no test sees another test's containers. The assertions show the
 * layout: a file resolved directly under the root is stored in RootDirectory.ROOT_CONTAINER, the
 * first path segment below the root is a container, and deeper segments are directories inside it.
 * The helpers write through the output stream wrapper, read with readAll, and turn listings into
 * names, so listing order and kind are checked together.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.openio.OpenIOClient;

import io.netty.buffer.Unpooled;
import io.openio.sds.StandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class ContainerStoreTest {

    /**
     * Static so that it outlives the per-test instances JUnit creates by default, and each
     * BeforeEach call gets a distinct account, e.g. account1, then account2.
     */
    private static final AtomicInteger sAccounts = new AtomicInteger();
    /**
     * Static because the static BeforeAll and AfterAll methods start and stop it once for the
     * whole class.
     */
    private static StandInServer server;
    private String account;
    private OpenIOClient client;
    private RootDirectory root;

    @BeforeAll
    static void start() throws IOException {
        server = new StandInServer(0, 0, "OPENIO");
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void open() {
        // The account must be set before newClient runs, because the client is built from this
        // field.
        account = "account" + sAccounts.incrementAndGet();
        client = newClient();
        root = new RootDirectory(client);
    }

    /**
     * Takes both ports from the running server rather than fixing them. Each call returns a
     * separate client instance for the current account, which createKeepsTheContentOfAStoredFile
     * uses to get a client that never wrote the file.
     */
    private OpenIOClient newClient() {
        return new OpenIOClient(new ActivityManager(), account, "OPENIO", "http://127.0.0.1",
                server.getProxyPort(), server.getAccountPort(), Optional.empty());
    }

    private static void write(File file, String content) throws Exception {
        // Closing the stream is what stores the file (see filesAreStoredWhenTheirWriterCloses), so
        // an exception raised on close propagates out of this helper;
        // aWriterIntoAMissingContainerFailsOnClose depends on that.
        try (OutputStream out = file.openOutputStreamWrapper()) {
            out.write(content.getBytes(UTF_8));
        }
    }

    private static String read(File file) throws Exception {
        return new String(file.readAll().syncAndGet(), UTF_8);
    }

    /** names of directories, files or nodes, in listing order */
    private static List<String> names(Iterator<?> iterator) {
        List<String> names = new ArrayList<>();
        iterator.forEachRemaining(entry -> {
            // A Node is unwrapped to its directory or file. Any other element is taken to be a
            // Directory or File already, so an element of another type fails the cast on the next
            // line.
            Object item = entry instanceof Node
                    ? ((Node) entry).isDirectory() ? ((Node) entry).getDirectory() : ((Node) entry).getFile()
                    : entry;
            // Directories get a trailing slash, e.g. mail becomes "mail/", so a directory and a
            // file with the same name stay distinguishable.
            names.add(item instanceof Directory ? ((Directory) item).getName() + "/" : ((File) item).getName());
        });
        return names;
    }

    @Test
    void rootHoldsItsFilesAndListsTheOtherContainers() throws Exception {
        root.create().syncAndGet();
        assertTrue(root.exists().syncAndGet());
        write(root.resolveFile("a.txt"), "at the root");
        // A file resolved directly under the root becomes an object of that name in the root's own
        // container.
        assertTrue(client.exists(RootDirectory.ROOT_CONTAINER, "a.txt"));
        assertEquals(root, root.resolveFile("a.txt").getParent());
        root.resolveDirectory("mail").create().syncAndGet();
        root.resolveDirectory("logs").create().syncAndGet();

        // Containers come back in name order, so logs is listed before mail even though it was
        // created after it. The root's own container is not listed as a directory.
        assertEquals(List.of("logs/", "mail/"), names(root.directoryIterator().syncAndGet()));
        assertEquals(List.of("a.txt"), names(root.fileIterator().syncAndGet()));
        // The combined listing puts directories before files.
        assertEquals(List.of("logs/", "mail/", "a.txt"), names(root.iterator().syncAndGet()));
        assertEquals("at the root", read(root.resolveFile(new RelativePath("a.txt"))));
    }

    @Test
    void directoriesLiveInsideContainers() throws Exception {
        // For box/d1/d2, box becomes a container, and d1 and d2 are directories inside it.
        Directory deep = root.resolveDirectory(new RelativePath("box/d1/d2"));
        assertFalse(deep.exists().syncAndGet());
        deep.createRecursive().syncAndGet();
        Directory box = root.resolveDirectory("box");
        Directory d1 = box.resolveDirectory("d1");
        assertTrue(box.exists().syncAndGet());
        assertTrue(d1.exists().syncAndGet());
        assertTrue(deep.exists().syncAndGet());
        assertEquals(d1, deep.getParent());
        assertEquals("/box/d1/d2", deep.getPath().toString());

        write(d1.resolveFile("f"), "x");
        // Listings hold only direct children: d1 shows d2 and f, and box shows only d1.
        assertEquals(List.of("d2/", "f"), names(d1.iterator().syncAndGet()));
        assertEquals(List.of("d1/"), names(box.iterator().syncAndGet()));
        assertTrue(deep.isEmpty().syncAndGet());
        assertFalse(d1.isEmpty().syncAndGet());

        // Removing a non-empty directory with removeIfEmpty fails with VfsError and leaves it in
        // place, as the later exists check confirms.
        assertThrows(VfsError.class, () -> d1.removeIfEmpty().syncAndGet());
        deep.removeIfEmpty().syncAndGet();
        assertFalse(deep.exists().syncAndGet());
        assertTrue(d1.exists().syncAndGet());

        d1.removeContent().syncAndGet();
        assertTrue(d1.exists().syncAndGet());
        assertTrue(d1.isEmpty().syncAndGet());
        d1.removeRecursive().syncAndGet();
        assertFalse(d1.exists().syncAndGet());
        // Removing the top-level directory recursively also deletes its container.
        box.removeRecursive().syncAndGet();
        assertFalse(client.containerExists("box"));
    }

    @Test
    void aContainerOfMoreThanOnePageIsListedWhole() throws Exception {
        Directory big = root.resolveDirectory("big");
        big.create().syncAndGet();
        // There are 150 objects, f000 to f149, plus the nested one below, so the listing has to
        // follow more than one page; the zero padding keeps the names unique.
        for (int i = 0; i < 150; i++) {
            client.upload("big", String.format("f%03d", i), 1, in("x")).syncAndGet();
        }
        // This is uploaded straight through the client, with no directory created through the VFS,
        // yet it is listed as the directory sub/.
        client.upload("big", "sub/x", 1, in("x")).syncAndGet();

        List<String> names = names(big.iterator().syncAndGet());
        assertEquals(151, names.size());
        // If the names were repeated across a page boundary, the set would be smaller than the
        // list.
        assertEquals(151, new HashSet<>(names).size());
        assertTrue(names.containsAll(List.of("f000", "f149", "sub/")));
    }

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    @Test
    void filesAreStoredWhenTheirWriterCloses() throws Exception {
        root.resolveDirectory("box").create().syncAndGet();
        File file = root.resolveFile(new RelativePath("box/mail.eml"));
        long before = System.currentTimeMillis();
        FileStreamWriter writer = file.openWriterStream();
        writer.write(Unpooled.copiedBuffer("hello world", UTF_8)).syncAndGet();
        // While the writer is still open, nothing is stored yet.
        assertFalse(file.exists().syncAndGet());
        // "hello world" is 11 bytes in UTF-8.
        assertEquals(11, writer.close().syncAndGet().getWrittenLength());

        assertTrue(file.exists().syncAndGet());
        assertEquals(11L, file.size().syncAndGet());
        long lastModified = file.lastModified().syncAndGet();
        assertTrue(lastModified >= before && lastModified <= System.currentTimeMillis());
        assertEquals("hello world", read(file));
        try (InputStream in = file.openInputStreamWrapper()) {
            assertEquals("hello world", new String(in.readAllBytes(), UTF_8));
        }
    }

    @Test
    void filesAreCreatedCopiedRenamedAndRemoved() throws Exception {
        Directory box = root.resolveDirectory("box");
        box.create().syncAndGet();
        File a = box.resolveFile("a");
        write(a, "content");

        File elsewhere = root.resolveFile(new RelativePath("other/dir/a"));
        // The target container other was never created, yet the copy can be read back.
        a.copy(elsewhere).syncAndGet();
        assertEquals("content", read(elsewhere));
        File b = box.resolveFile("b");
        a.copy(b).syncAndGet();
        // rename takes a bare name and keeps the file in its directory, box.
        b.rename("c").syncAndGet();
        assertFalse(b.exists().syncAndGet());
        assertEquals("content", read(box.resolveFile("c")));

        File empty = box.resolveFile("empty");
        // create returns the very File it was called on.
        assertSame(empty, empty.create().syncAndGet());
        assertEquals(0L, empty.size().syncAndGet());
        a.remove().syncAndGet();
        assertFalse(a.exists().syncAndGet());
    }

    @Test
    void readingAMissingFileFailsWithFileDoesNotExist() throws Exception {
        File missing = root.resolveFile(new RelativePath("box/none"));
        // openReaderStream fails at once rather than through a future, both when the container is
        // missing here and when only the object is missing at the last line.
        assertThrows(FileDoesNotExist.class, missing::openReaderStream);
        assertThrows(FileDoesNotExist.class, () -> missing.readAll().syncAndGet());
        root.resolveDirectory("box").create().syncAndGet();
        assertThrows(FileDoesNotExist.class, missing::openInputStreamWrapper);
    }

    @Test
    void removeContentKeepsOnlyTheEmptyRootAndRemoveRecursiveDeletesIt() throws Exception {
        root.create().syncAndGet();
        write(root.resolveFile("r"), "1");
        root.resolveDirectory(new RelativePath("box/d")).createRecursive().syncAndGet();
        write(root.resolveFile(new RelativePath("box/d/f")), "2");

        // Clears the root's own files and removes the box container, but keeps the root.
        root.removeContent().syncAndGet();
        assertTrue(root.exists().syncAndGet());
        assertFalse(root.iterator().syncAndGet().hasNext());
        assertFalse(client.containerExists("box"));
        root.removeRecursive().syncAndGet();
        assertFalse(root.exists().syncAndGet());
    }

    @Test
    void createKeepsTheContentOfAStoredFile() throws Exception {
        root.resolveDirectory("box").create().syncAndGet();
        File file = root.resolveFile(new RelativePath("box/f"));
        write(file, "kept");
        // the touch of a file the client has cached answered a future that never completed
        assertSame(file, file.create().get(10, TimeUnit.SECONDS));
        // A second client for the same account creates the file without having written it, and the
        // stored content must survive.
        File uncached = new RootDirectory(newClient()).resolveFile(new RelativePath("box/f"));
        uncached.create().get(10, TimeUnit.SECONDS);
        assertEquals("kept", read(file));
    }

    @Test
    void aWriterIntoAMissingContainerFailsOnClose() throws Exception {
        // There is no nobox container, so the failure surfaces as an IOException when the wrapper
        // closes.
        assertThrows(IOException.class, () -> write(root.resolveFile(new RelativePath("nobox/f")), "x"));
        // the account service does not know an account without containers
        assertThrows(VfsError.class, () -> root.directoryIterator().syncAndGet());
    }

    @Test
    void aWriterOpenedAtAPositionKeepsTheContentBeforeIt() throws Exception {
        root.resolveDirectory("box").create().syncAndGet();
        File file = root.resolveFile(new RelativePath("box/f"));
        write(file, "hello world");
        // The stream starts at offset 5 and drops what followed: "hello world" becomes "hello"
        // plus "!", which gives "hello!".
        try (OutputStream out = file.openOutputStreamWrapper(5)) {
            out.write('!');
        }
        assertEquals("hello!", read(file));
    }
}
