/*
 * Tests MinIOFS and S3FS against an S3Proxy started once for the class. BeforeAll runs keytool to
 * make a keystore, starts the proxy with the fixed key pair, and creates the bucket directly in
 * the blob store. Each test takes a new prefix from a counter, so tests share the bucket without
 * touching each other's keys. The helpers build a MinIOFS for a prefix, write through a writer
 * stream that uploads on close, read with readAll, and gather names into a sorted set. Some
 * assertions inspect raw keys through getClient: directory markers are keys ending in "/$", and
 * recursive removal leaves no key under the prefix.
 */
package com.jalretia.lib.vfs.minio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.BulkDeleteEntries;
import com.jalretia.lib.vfs.BulkDeleteEntry;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DummyVfsWriteInfo;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.StoreType;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.WriteInfoImpl;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.s3.S3Client;
import com.jalretia.lib.vfs.s3.S3FS;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * MinIOFS (and S3FS under it) against an in-process S3Proxy on its transient blob store, on free
 * ports (http, and https with a self-signed certificate). Each test works under its own prefix.
 */
class MinIOFSTest {

    /**
     * The proxy accepts only this key and SECRET; signsWithEitherVersionAndRejectsWrongKeys pairs
     * the key with another secret to get a refusal.
     */
    private static final String KEY = "local-identity";
    private static final String SECRET = "local-credential";
    private static final String BUCKET = "bucket";
    /**
     * A single ActivityManager is shared by every filesystem the tests build.
     */
    private static final ActivityManager AM = new ActivityManager();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Static, so JUnit creates the directory once for the class; it holds the keystore that
     * keytool writes in startProxy.
     */
    @TempDir
    static Path sTemp;
    static S3Proxy sProxy;
    static String sUrl;

    @BeforeAll
    static void startProxy() throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
            .setLevel(ch.qos.logback.classic.Level.WARN);
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        String keyStore = sTemp.resolve("proxy.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "proxy", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
            "-keystore", keyStore, "-storepass", "password", "-keypass", "password")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit would leave no keystore, so startProxy stops here rather than failing
        // later, when the proxy starts.
        assertEquals(0, keytool.waitFor());
        BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
            .build(BlobStoreContext.class);
        // Both endpoints use port 0, and the ports actually bound are read back through getPort
        // and getSecurePort.
        sProxy = S3Proxy.builder().blobStore(context.getBlobStore())
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, KEY, SECRET)
            .endpoint(URI.create("http://127.0.0.1:0"))
            .secureEndpoint(URI.create("https://127.0.0.1:0")).keyStore(keyStore, "password")
            .build();
        sProxy.start();
        sUrl = "http://127.0.0.1:" + sProxy.getPort();
        // The bucket is created in the blob store itself, not through S3, so every S3 client sees
        // it from the start.
        context.getBlobStore().createContainerInLocation(null, BUCKET);
    }

    @AfterAll
    static void stopProxy() throws Exception {
        sProxy.stop();
    }

    private static String prefix() {
        // Gives t1, t2 and so on, one for each call.
        return "t" + COUNTER.incrementAndGet();
    }

    private static MinIOFS minio(String prefix) {
        // v4 is the signing version, and false refuses untrusted certificates;
        // acceptsUntrustedCertificateOnlyWhenAllowed flips the flag.
        return new MinIOFS(AM, KEY, SECRET, BUCKET, sUrl, prefix, "v4", false);
    }

    private static void write(File file, String text) throws VfsError {
        FileStreamWriter writer = file.openWriterStream();
        writer.write(Unpooled.copiedBuffer(text, UTF_8)).syncAndGet();
        writer.close().syncAndGet();
    }

    private static String read(File file) throws VfsError {
        return new String(file.readAll().syncAndGet(), UTF_8);
    }

    private static String text(InputStream in) throws IOException {
        // try-with-resources on the parameter closes the caller's stream after reading it.
        try (in) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static <T> Set<String> names(Iterator<T> iterator, Function<T, String> name) {
        // A TreeSet sorts and removes duplicates, so the checks ignore listing order, and a size
        // check on it cannot see repeated entries.
        Set<String> names = new TreeSet<>();
        iterator.forEachRemaining(element -> names.add(name.apply(element)));
        return names;
    }

    @Test
    void createsWritesAndReadsFiles() throws Exception {
        String prefix = prefix();
        MinIOFS fs = minio(prefix);
        // The root marker key does not exist until getRoot is called, and getRoot writes it.
        assertFalse(fs.getClient().checkExists(prefix + "/$"));
        Directory root = fs.getRoot();
        assertTrue(fs.getClient().checkExists(prefix + "/$"));
        assertTrue(root.exists().syncAndGet());

        Directory deep = root.resolveDirectory(new RelativePath("a/b"));
        assertFalse(deep.exists().syncAndGet());
        deep.createRecursive().syncAndGet();
        // createRecursive writes a marker for each level, a/$ and then a/b/$.
        assertTrue(fs.getClient().checkExists(prefix + "/a/$"));
        assertTrue(fs.getClient().checkExists(prefix + "/a/b/$"));
        root.resolveDirectory("c").create().syncAndGet();
        assertTrue(root.resolveDirectory("c").exists().syncAndGet());

        File file = deep.resolveFile("f.txt");
        long before = System.currentTimeMillis();
        try (OutputStream out = file.openOutputStreamWrapper()) {
            out.write("hello world".getBytes(UTF_8));
        }
        assertTrue(file.exists().syncAndGet());
        assertEquals(11L, file.size().syncAndGet());
        // Allows the stored time to differ from the local clock by up to a minute either way.
        assertTrue(Math.abs(file.lastModified().syncAndGet() - before) < 60_000);
        assertEquals("hello world", read(file));
        assertEquals("hello world", text(file.openInputStreamWrapper()));
        // With a bound of 1 the read covers at most 1024 bytes (see
        // boundedReaderReadsOnlyFirstKibibytes), so all 11 bytes come back.
        assertEquals("hello world", text(file.openInputStreamWrapper(1)));
        assertFalse(file.isGzipped());

        // create() on an existing file keeps its content.
        file.create().syncAndGet();
        assertEquals("hello world", read(file));

        // The gzip probes read through a reader of bound 1.
        File zipped = root.resolveFile("z.gz");
        // The outer gzip stream wraps the inner one. Closing the outer stream closes the inner
        // stream and then the wrapper, and closing the wrapper uploads the object.
        try (OutputStream out = new GZIPOutputStream(new GZIPOutputStream(zipped.openOutputStreamWrapper()))) {
            out.write("zipped twice".getBytes(UTF_8));
        }
        assertTrue(zipped.isGzipped());
        assertTrue(VfsUtils.isDoubleGzipped(zipped));

        // An unprefixed S3FS is the bucket root, whose key "" answers whether the bucket exists.
        S3FS bucketRoot = new S3FS(AM, KEY, SECRET, BUCKET, sUrl, null, StoreType.S3, "v4", false);
        assertTrue(bucketRoot.getRoot().exists().syncAndGet());
        assertTrue(bucketRoot.getRoot().isWriteable().syncAndGet());
        assertTrue(bucketRoot.buildFileInstance(file.getPath()).isReadable().syncAndGet());
        // This bucket was never created, so its root reports that it does not exist.
        assertFalse(new S3FS(AM, KEY, SECRET, "missing", sUrl, "", StoreType.S3, "v4", false).getRoot().exists()
            .syncAndGet());
    }

    @Test
    void listsDirectChildrenOnly() throws Exception {
        MinIOFS fs = minio(prefix());
        Directory dir = fs.getRoot().resolveDirectory("d");
        dir.create().syncAndGet();
        write(dir.resolveFile("f1"), "1");
        write(dir.resolveFile("f2"), "2");
        Directory withMarker = dir.resolveDirectory("s");
        withMarker.create().syncAndGet();
        write(withMarker.resolveFile("inner"), "i");
        // Only the key p/q/deep is written, with no marker for p or q.
        write(dir.resolveFile(new RelativePath("p/q/deep")), "d");

        Iterator<Node> nodes = dir.iterator().syncAndGet();
        // p is listed as a directory because of its deeper key, just like s with its marker.
        // Neither q nor any of the deeper files appear.
        assertEquals(Set.of("f1:file", "f2:file", "p:dir", "s:dir"), names(nodes,
            node -> node.isDirectory() ? node.getDirectory().getName() + ":dir" : node.getFile().getName() + ":file"));
        assertEquals(Set.of("p", "s"), names(dir.directoryIterator().syncAndGet(), Directory::getName));
        assertEquals(Set.of("f1", "f2"), names(dir.fileIterator().syncAndGet(), File::getName));
        assertEquals(Set.of("inner"), names(withMarker.fileIterator().syncAndGet(), File::getName));
        assertFalse(dir.isEmpty().syncAndGet());

        Directory empty = dir.resolveDirectory("e");
        empty.create().syncAndGet();
        // A directory that holds only its marker counts as empty, and the marker is not listed.
        assertTrue(empty.isEmpty().syncAndGet());
        assertFalse(empty.iterator().syncAndGet().hasNext());
    }

    @Test
    void copiesRenamesAndRemoves() throws Exception {
        String prefix = prefix();
        MinIOFS fs = minio(prefix);
        Directory root = fs.getRoot();
        File source = root.resolveFile("src.txt");
        write(source, "hello world");

        // Server-side copy: the parents of the destination are created first.
        File copy = root.resolveFile(new RelativePath("x/y/copy.txt"));
        // The server-side copy returns DummyVfsWriteInfo, while the streamed copy below returns
        // WriteInfoImpl with a real length.
        assertInstanceOf(DummyVfsWriteInfo.class, source.copy(copy).syncAndGet());
        assertEquals("hello world", read(copy));
        assertTrue(root.resolveDirectory(new RelativePath("x/y")).exists().syncAndGet());

        // A store type without copy support streams the content.
        S3FS custom = new S3FS(AM, KEY, SECRET, BUCKET, sUrl, prefix, StoreType.CUSTOM_S3, "v4", false);
        assertFalse(custom.supportCopy(fs));
        WriteInfo streamed = custom.getRoot().resolveFile("src.txt").copy(custom.getRoot().resolveFile("s.txt"))
            .syncAndGet();
        assertInstanceOf(WriteInfoImpl.class, streamed);
        assertEquals(11L, streamed.getWrittenLength());
        assertEquals("hello world", read(root.resolveFile("s.txt")));

        copy.rename("renamed.txt").syncAndGet();
        Directory xy = root.resolveDirectory(new RelativePath("x/y"));
        assertFalse(copy.exists().syncAndGet());
        assertEquals("hello world", read(xy.resolveFile("renamed.txt")));

        source.remove().syncAndGet();
        assertFalse(source.exists().syncAndGet());

        Directory x = root.resolveDirectory("x");
        // x still holds y and renamed.txt, so the removal fails and x remains.
        assertThrows(VfsError.class, () -> x.removeIfEmpty().syncAndGet());
        assertTrue(x.exists().syncAndGet());
        x.removeContent().syncAndGet();
        assertTrue(x.exists().syncAndGet());
        assertTrue(x.isEmpty().syncAndGet());
        x.removeIfEmpty().syncAndGet();
        assertFalse(x.exists().syncAndGet());

        Directory tree = root.resolveDirectory(new RelativePath("t/u"));
        tree.createRecursive().syncAndGet();
        write(tree.resolveFile("f"), "f");
        root.resolveDirectory("t").removeRecursive().syncAndGet();
        // Not even the marker remains under the removed prefix.
        assertFalse(fs.getClient().getKeysWithPrefixIncludeAllSubKeys(prefix + "/t").hasNext());
    }

    @Test
    void bulkDeletesAndDescribesSubFS() throws Exception {
        String prefix = prefix();
        MinIOFS fs = minio(prefix);
        Directory root = fs.getRoot();
        File single = root.resolveFile("a.txt");
        File kept = root.resolveFile("b.txt");
        write(single, "a");
        write(kept, "b");
        Directory dir = root.resolveDirectory("d");
        dir.create().syncAndGet();
        write(dir.resolveFile(new RelativePath("c/e.txt")), "e");

        // The flag is false for the single file and true for the directory, whose whole subtree,
        // nested file included, is gone afterwards.
        BulkDeleteEntries entries = new BulkDeleteEntries()
            .add(new BulkDeleteEntry(fs.normalizePath(single.getPath()), false))
            .add(new BulkDeleteEntry(fs.normalizePath(dir.getPath()), true));
        // delete returns an empty collection for these two entries.
        assertEquals(0, fs.delete(entries).size());
        assertFalse(single.exists().syncAndGet());
        assertFalse(fs.getClient().getKeysWithPrefixIncludeAllSubKeys(prefix + "/d").hasNext());
        assertTrue(kept.exists().syncAndGet());

        // The sub-filesystem's root is the sub directory of this filesystem's root.
        ZxVFS sub = fs.subFS("sub");
        assertInstanceOf(MinIOFS.class, sub);
        write(sub.getRoot().resolveFile("x"), "x");
        assertEquals("x", read(root.resolveDirectory("sub").resolveFile("x")));
        assertEquals(List.of(sUrl, BUCKET, prefix), fs.getParametersValues());
        assertEquals("miniIO(" + sUrl + ", " + BUCKET + ", " + prefix + ")", fs.toString());
        assertEquals(StoreType.MINIO, sub.getStoreType());
    }

    @Test
    void uploadsWithStorageClassForSize() throws Exception {
        String prefix = prefix();
        S3Client client = new S3Client(KEY, SECRET, BUCKET, sUrl, "v4", false);
        // With a threshold of 10 bytes, sizes below it get STANDARD and sizes of 10 or more get
        // STANDARD_IA. The last flag set to true picks INTELLIGENT_TIERING instead, while MinIOFS
        // stays STANDARD.
        S3FS infrequent = new S3FS(client, null, AM, sUrl, StoreType.S3, prefix, true, 10L, false);
        assertEquals("STANDARD", infrequent.getStorageClassForObjectWithSize(9));
        assertEquals("STANDARD_IA", infrequent.getStorageClassForObjectWithSize(10));
        S3FS tiering = new S3FS(client, null, AM, sUrl, StoreType.S3, prefix, true, 10L, true);
        assertEquals("INTELLIGENT_TIERING", tiering.getStorageClassForObjectWithSize(10));
        assertEquals("STANDARD", minio(prefix).getStorageClassForObjectWithSize(10));

        // This file is 9 bytes and the next is 10, one on each side of the threshold, and the
        // stored metadata must match the class each was given.
        write(infrequent.getRoot().resolveFile("small"), "123456789");
        write(infrequent.getRoot().resolveFile("large"), "1234567890");
        assertEquals("STANDARD", client.getMetadata(prefix + "/small").getStorageClass());
        assertEquals("STANDARD_IA", client.getMetadata(prefix + "/large").getStorageClass());
    }

    @Test
    void missingKeyFails() throws Exception {
        File missing = minio(prefix()).getRoot().resolveFile("missing");
        assertFalse(missing.exists().syncAndGet());
        // size fails with VfsError, while exists just answers false and isGzipped answers false
        // without throwing.
        assertThrows(VfsError.class, () -> missing.size().syncAndGet());
        assertThrows(FileDoesNotExist.class, missing::openReaderStream);
        assertFalse(missing.isGzipped());
    }

    @Test
    void writerUploadsOnceOnCloseFromItsPosition() throws Exception {
        File file = minio(prefix()).getRoot().resolveFile("w");
        FileStreamWriter writer = file.openWriterStream();
        writer.write(Unpooled.copiedBuffer("stale content", UTF_8)).syncAndGet();
        // emptyFile discards the buffered "stale content".
        writer.emptyFile().syncAndGet();
        writer.write(Unpooled.copiedBuffer("hello world", UTF_8)).syncAndGet();
        writer.seek(0).syncAndGet();
        writer.write(Unpooled.copiedBuffer("J", UTF_8)).syncAndGet();
        // Seek 0 and the write of "J" give "Jello world", and truncate(5) keeps "Jello". The write
        // of "!" then lands at offset 5, not at offset 1 where "J" ended, which gives "Jello!".
        writer.truncate(5).syncAndGet();
        writer.write(Unpooled.copiedBuffer("!", UTF_8)).syncAndGet();
        assertFalse(file.exists().syncAndGet());
        // The close uploads the 6 bytes once; the object did not exist before it.
        assertEquals(6L, writer.close().syncAndGet().getWrittenLength());
        assertEquals("Jello!", read(file));

        write(file, "other");
        // A second close reports the same 6 bytes and uploads nothing, so the later "other"
        // content remains. Writing after close fails.
        assertEquals(6L, writer.close().syncAndGet().getWrittenLength());
        assertEquals("other", read(file));
        assertThrows(VfsError.class, () -> writer.write(Unpooled.copiedBuffer("x", UTF_8)).syncAndGet());
    }

    @Test
    void boundedReaderReadsOnlyFirstKibibytes() throws Exception {
        Directory root = minio(prefix()).getRoot();
        File file = root.resolveFile("f");
        write(file, "x".repeat(3000));
        // A bound of 1 limits the reader to 1024 of the 3000 bytes, and the unbounded reader
        // reports all 3000.
        FileStreamReader reader = file.openReaderStream(1);
        assertEquals(1024L, reader.size());
        assertEquals(1024, text(new InputStreamFileReaderWrapper(reader)).length());
        assertEquals(3000L, file.openReaderStream().size());
        assertEquals(3000, text(file.openInputStreamWrapper()).length());

        File empty = root.resolveFile("empty");
        empty.create().syncAndGet();
        // A bounded read of an empty object gives an empty string rather than an error.
        assertEquals("", text(empty.openInputStreamWrapper(1)));
        assertEquals(0L, empty.size().syncAndGet());
    }

    @Test
    void listsAndRemovesMoreKeysThanOneRequestTakes() throws Exception {
        String prefix = prefix();
        Directory dir = minio(prefix).getRoot().resolveDirectory("many");
        dir.create().syncAndGet();
        // One key more than a delete request takes, so both listing and recursive removal need
        // more than one request.
        int count = S3Client.MAX_DELETE_KEYS + 1;
        // assertDoesNotThrow lets the lambda call syncAndGet, which can throw, inside the parallel
        // forEach; the files are created concurrently.
        IntStream.range(0, count).parallel().forEach(i -> assertDoesNotThrow(
            () -> dir.resolveFile("f" + i).create().syncAndGet()));
        // Each name from f0 upward is distinct, so the count equals the number of files created.
        assertEquals(count, names(dir.fileIterator().syncAndGet(), File::getName).size());
        dir.removeRecursive().syncAndGet();
        assertFalse(dir.exists().syncAndGet());
        assertFalse(dir.iterator().syncAndGet().hasNext());
    }

    @Test
    void signsWithEitherVersionAndRejectsWrongKeys() throws Exception {
        String prefix = prefix();
        MinIOFS v2 = new MinIOFS(AM, KEY, SECRET, BUCKET, sUrl, prefix, "v2", false);
        write(v2.getRoot().resolveFile("f"), "v2");
        // A file written with v2 signing can be read back by a client that signs with v4.
        assertEquals("v2", read(minio(prefix).getRoot().resolveFile("f")));

        // A refused request is an error, not a missing object.
        MinIOFS wrong = new MinIOFS(AM, KEY, "wrong-secret", BUCKET, sUrl, prefix, "v4", false);
        // buildFileInstance only builds a path; the server is contacted by exists, which has to
        // fail rather than answer false.
        File file = wrong.buildFileInstance(new AbsolutePath("/" + prefix + "/f"));
        assertThrows(VfsError.class, () -> file.exists().syncAndGet());
    }

    @Test
    void acceptsUntrustedCertificateOnlyWhenAllowed() throws Exception {
        String url = "https://127.0.0.1:" + sProxy.getSecurePort();
        String prefix = prefix();
        assertTrue(new MinIOFS(AM, KEY, SECRET, BUCKET, url, prefix, "v4", true).getRoot().exists().syncAndGet());
        MinIOFS strict = new MinIOFS(AM, KEY, SECRET, BUCKET, url, prefix, "v4", false);
        // getRoot contacts the server to check its marker, so under strict checking the
        // self-signed certificate makes it throw.
        assertThrows(RuntimeException.class, strict::getRoot);
    }
}
