/*
 * Tests SproxydFS and SproxydClient over a Sproxyd store built on a fresh JUnit temp folder for
 * each test, which keeps each object as one file in that folder. As a result, counting the
 * folder's entries counts stored objects. The tests cover directory marker objects, writing,
 * reading, copying and renaming files, the streaming writer and SequenceByteBufInputStream, errors
 * for missing keys, the client's metadata cache, bulk deletes, purging, and availability checks.
 */
package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.sproxyd.Sproxyd;
import com.jalretia.sproxyd.exception.http.NotFound;

import io.netty.buffer.Unpooled;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class SproxydStoreTest {

    @TempDir
    Path dir;
    private Sproxyd sproxyd;
    private SproxydClient client;
    private SproxydFS fs;

    @BeforeEach
    void open() {
        // The store, the client and the file system are all rebuilt per test on the per-test temp
        // folder.
        sproxyd = new Sproxyd(dir);
        client = new SproxydClient(sproxyd, true);
        fs = new SproxydFS(new ActivityManager(), client);
    }

    /**
     * Counts every entry in the store folder, so it is meaningful only once uploads have finished.
     */
    private long objects() throws Exception {
        try (Stream<Path> list = Files.list(dir)) {
            return list.count();
        }
    }

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Content is checked only after the stream is closed by try-with-resources.
     */
    private static void write(File file, byte[] content) throws Exception {
        try (OutputStream out = file.openOutputStreamWrapper()) {
            out.write(content);
        }
    }

    @Test
    void directoriesAreMarkerObjectsAndListNothing() throws Exception {
        Directory root = fs.getRoot();
        // Creating the root returns the same instance and stores nothing: 0 objects.
        assertSame(root, root.create().syncAndGet());
        assertTrue(root.exists().syncAndGet());
        assertEquals(0, objects());

        Directory c = root.resolveDirectory(new RelativePath("a/b/c"));
        assertFalse(c.exists().syncAndGet());
        c.createRecursive().syncAndGet();
        // createRecursive of "a/b/c" stores one marker per level, 3 objects, each keyed with a
        // trailing slash, such as "a/b/".
        assertEquals(3, objects());
        assertTrue(client.checkExists("a/b/"));
        assertEquals(root.resolveDirectory(new RelativePath("a/b")), c.getParent());
        assertNull(root.getParent());

        write(c.resolveFile("f"), new byte[]{1});
        // A file inside c is not listed by its iterator, and c still counts as empty.
        assertFalse(c.iterator().syncAndGet().hasNext());
        assertTrue(c.isEmpty().syncAndGet());
        // removeIfEmpty therefore removes c's marker, while its parent "a/b/" remains.
        c.removeIfEmpty().syncAndGet();
        assertFalse(c.exists().syncAndGet());
        assertTrue(c.getParent().exists().syncAndGet());
    }

    @Test
    void fileIsWrittenReadAndRemoved() throws Exception {
        File f = fs.getRoot().resolveFile(new RelativePath("d/f.txt"));
        // The 2000 ms margin lets a stored time a little earlier than this clock reading still
        // pass.
        long before = System.currentTimeMillis() - 2000;
        write(f, "hello".getBytes(StandardCharsets.UTF_8));

        assertTrue(f.exists().syncAndGet());
        assertEquals(5L, f.size().syncAndGet());
        assertTrue(f.lastModified().syncAndGet() >= before);
        // The key is the relative path "d/f.txt", without a leading slash.
        assertEquals(5L, sproxyd.metadata("d/f.txt").getLength());
        assertEquals("hello", new String(f.readAll().syncAndGet(), StandardCharsets.UTF_8));
        assertEquals("hello", new String(VfsUtils.readAll(f.openReaderStream()).syncAndGet(), StandardCharsets.UTF_8));
        try (InputStream in = f.openInputStreamWrapper()) {
            assertEquals("hello", VfsUtils.toString(in));
        }
        assertFalse(f.isGzipped());

        f.remove().syncAndGet();
        assertFalse(f.exists().syncAndGet());
        // No objects remain, so writing "d/f.txt" stored no marker for "d".
        assertEquals(0, objects());
    }

    @Test
    void createUploadsAnEmptyObjectOnlyWhenMissing() throws Exception {
        File e = fs.getRoot().resolveFile("e");
        assertSame(e, e.create().syncAndGet());
        // create on a missing file uploads an empty object: size 0.
        assertEquals(0L, e.size().syncAndGet());

        File f = fs.getRoot().resolveFile("f");
        write(f, new byte[]{1, 2, 3});
        // On an existing file, create leaves the content alone: 3 bytes still read back.
        f.create().syncAndGet();
        assertEquals(3, f.readAll().syncAndGet().length);
    }

    @Test
    void copyAndRenameOfANestedFileKeepItsKey() throws Exception {
        File f = fs.getRoot().resolveFile(new RelativePath("a/f"));
        write(f, "abc".getBytes(StandardCharsets.UTF_8));

        File g = fs.getRoot().resolveFile(new RelativePath("x/y/g"));
        // copy reports the 3 bytes written, under the full key "x/y/g" rather than "g".
        assertEquals(3L, f.copy(g).syncAndGet().getWrittenLength());
        assertEquals(3L, sproxyd.metadata("x/y/g").getLength());
        assertThrows(NotFound.class, () -> sproxyd.metadata("g"));
        assertTrue(g.getParent().exists().syncAndGet());

        // rename takes only a name, so g moves to "x/y/h" in the same directory, and f is
        // untouched by the copy.
        g.rename("h").syncAndGet();
        assertFalse(g.exists().syncAndGet());
        assertEquals("abc", new String(fs.getRoot().resolveFile(new RelativePath("x/y/h")).readAll().syncAndGet(), StandardCharsets.UTF_8));
        assertTrue(f.exists().syncAndGet());
    }

    @Test
    void copyToAnotherStoreStreamsTheContent(@TempDir Path other) throws Exception {
        File f = fs.getRoot().resolveFile("f");
        write(f, "abc".getBytes(StandardCharsets.UTF_8));
        // A second store in another folder, so the copy must stream the bytes across stores.
        SproxydFS otherFs = new SproxydFS(new ActivityManager(), new SproxydClient(new Sproxyd(other)));
        File g = otherFs.getRoot().resolveFile(new RelativePath("n/g"));

        f.copy(g).syncAndGet();
        assertEquals("abc", new String(g.readAll().syncAndGet(), StandardCharsets.UTF_8));
        // Nothing is written under "n/g" in the first store.
        assertFalse(client.checkExists("n/g"));
    }

    @Test
    void writerStreamsManyChunksIntoOneUpload() throws Exception {
        byte[] content = new byte[300_000];
        // The seeded Random makes the 300,000 bytes the same on each run; they are written as 300
        // writes of 1000 bytes.
        new Random(7).nextBytes(content);
        File f = fs.getRoot().resolveFile("big");
        try (OutputStream out = f.openOutputStreamWrapper()) {
            for (int i = 0; i < content.length; i += 1000) {
                out.write(content, i, 1000);
            }
        }
        assertArrayEquals(content, f.readAll().syncAndGet());

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
            zip.write(content);
        }
        write(f, gz.toByteArray());
        assertTrue(f.isGzipped());
        // The size is that of the compressed bytes, not the 300,000 uncompressed ones.
        assertEquals(gz.size(), f.size().syncAndGet());

        // A single-byte read of the upload stream waits for the next chunk instead of reading 0.
        SequenceByteBufInputStream stream = new SequenceByteBufInputStream(16);
        CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> {
            try {
                return stream.read();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The 200 ms pause lets the async read block before any data exists; it must then return
        // 'A' rather than 0.
        Thread.sleep(200);
        stream.append(Unpooled.wrappedBuffer(new byte[]{'A'}));
        assertEquals('A', first.get(10, TimeUnit.SECONDS));
        // After noMoreData, a read reports end of stream with -1.
        stream.noMoreData();
        assertEquals(-1, stream.read());
    }

    @Test
    void streamedBytesCannotBeTakenBack() throws Exception {
        FileStreamWriter writer = fs.getRoot().resolveFile("w").openWriterStream();
        // Emptying is allowed while no bytes have been written yet.
        writer.emptyFile().syncAndGet();
        writer.write(Unpooled.wrappedBuffer(new byte[]{1, 2})).syncAndGet();
        // Once 2 bytes are written, emptying and seeking back to 1 fail; seeking to 2, the current
        // end, succeeds.
        assertThrows(VfsError.class, () -> writer.emptyFile().syncAndGet());
        assertThrows(VfsError.class, () -> writer.seek(1).syncAndGet());
        writer.seek(2).syncAndGet();
        assertEquals(2L, writer.close().syncAndGet().getWrittenLength());
        // After close, writes fail.
        assertThrows(VfsError.class, () -> writer.write(Unpooled.wrappedBuffer(new byte[]{3})).syncAndGet());
        // Opening an output stream wrapper with 1 fails as well.
        assertThrows(VfsError.class, () -> fs.getRoot().resolveFile("w").openOutputStreamWrapper(1));
    }

    @Test
    void missingKey() throws Exception {
        File f = fs.getRoot().resolveFile(new RelativePath("d/nope"));
        // openReaderStream throws at once, whereas size, copy and rename fail through their
        // futures.
        assertThrows(FileDoesNotExist.class, f::openReaderStream);
        assertFalse(client.checkExists("d/nope"));
        assertThrows(VfsError.class, () -> f.size().syncAndGet());
        assertThrows(VfsError.class, () -> f.copy(fs.getRoot().resolveFile("c")).syncAndGet());
        assertThrows(VfsError.class, () -> f.rename("r").syncAndGet());

        // A miss is not cached: the key is found once it is stored.
        sproxyd.upload(in("x"), "d/nope");
        assertTrue(client.checkExists("d/nope"));
    }

    @Test
    void cacheAnswersForAKeySeenOnceUntilDeleted() throws Exception {
        // Uploading through the client caches the key's metadata.
        client.upload("k", in("abc"));
        sproxyd.delete("k");
        // The delete went straight to the store, bypassing the client, so the cached entry still
        // answers: the key exists, with length 3.
        assertTrue(client.checkExists("k"));
        assertEquals(3L, client.getMetadata("k").getContentLength());

        sproxyd.upload(in("x"), "k");
        // client.delete removes both the object and the cache entry, so the lookup misses.
        client.delete("k");
        assertFalse(client.checkExists("k"));
    }

    @Test
    void bulkDeletesTryEveryKey() throws Exception {
        // Uploaded through the client, so each key's metadata is cached until it is deleted.
        for (String key : List.of("a", "b", "c", "d")) {
            client.upload(key, in(key));
        }
        // The message lists the failed keys after ": ", separated by ", ", here "gone" and "lost",
        // which were never stored.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> client.delete(List.of("a", "gone", "b", "lost").iterator()));
        assertEquals(Set.of("gone", "lost"), Set.of(e.getMessage().split(": ")[1].split(", ")));
        // Keys after a failing one are still tried, so "a" and "b" are gone and "c" and "d"
        // remain: 2 objects.
        assertEquals(2, objects());
        assertFalse(client.checkExists("a"));

        // Returns the keys not deleted instead of throwing: only "gone".
        assertEquals(List.of("gone"), List.copyOf(client.deleteAndGetNotDeleted(List.of("c", "gone", "d").iterator())));
        assertEquals(0, objects());
        assertFalse(client.checkExists("c"));
    }

    @Test
    void purgeDeletesEveryCachedKey() throws Exception {
        client.upload("a", in("a"));
        client.upload("b", in("b"));
        sproxyd.upload(in("u"), "uncached");
        sproxyd.delete("b");

        // Only cached keys are deleted: "a" goes, the missing "b" does not stop the purge, and
        // "uncached" is left as the one object.
        client.purgeFromCache();
        assertThrows(NotFound.class, () -> sproxyd.metadata("a"));
        assertEquals(1, objects());
    }

    @Test
    void availabilityFollowsTheStoreFolder() throws Exception {
        // The endpoint is the store folder's URI.
        assertEquals(dir.toUri().toString(), client.getEndpoint());
        assertTrue(client.checkAvailability());
        assertTrue(fs.getRoot().resolveFile("f").isReadable().syncAndGet());

        FileUtils.deleteDirectory(dir.toFile());
        // Once the folder is removed, availability and writability both turn false.
        assertFalse(client.checkAvailability());
        assertFalse(fs.getRoot().resolveFile("f").isWriteable().syncAndGet());
    }
}
