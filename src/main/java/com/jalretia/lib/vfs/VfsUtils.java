/*
 * Static helpers for the virtual file system layer: they walk Directory trees, copy files and
 * whole trees, inflate gzip files, detect gzip headers, read files into memory and compute content
 * digests. Most helpers block on each asynchronous step with syncAndGet; readAll instead chains
 * its reads through a listener and returns before reading ends. Streaming copies move data through
 * one reusable ByteBuf per call and close the streams they are given, while append leaves closing
 * to the caller. Digests are Base64 with '/' replaced by ',' and come back in the order SHA-256,
 * SHA-1, SHA-384.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.FutureListener;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageFile;
import com.jalretia.lib.vfs.s3compatible.AbstractS3CompatibleFile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.tuple.Pair;

public class VfsUtils {

    /**
     * Initial capacity, in bytes, of the ByteBuf that each streaming copy or append reuses for
     * every chunk.
     */
    private static final int CHUNK_SIZE = 4096;

    /**
     * Names passed to MessageDigest.getInstance; computeUncompressedDigest uses all three, while
     * the digesting file copy uses only SHA-256 and SHA-1.
     */
    public static final String sDIGEST_ALGORITHM = "SHA-256";
    public static final String sDIGEST_ALGORITHM_LEGACY = "SHA-1";
    public static final String sDIGEST_ALGORITHM_NEW = "SHA-384";

    /**
     * Matched by exact, case-sensitive name, so "LOST+FOUND" is not skipped.
     */
    private static final Collection<String> directoriesToSkip = Arrays.asList("lost+found", "__MACOSX");

    public static boolean skipSystemDirectoryByName(String name) {
        return directoriesToSkip.contains(name);
    }

    /**
     * Only the last path element is checked, so "/data/__MACOSX" is skipped but "/data/__MACOSX/a"
     * is not.
     */
    public static boolean skipSystemDirectoryByPath(String path) {
        String name = Paths.get(path).getFileName().toString();
        return skipSystemDirectoryByName(name);
    }

    public static boolean skipSystemDirectory(Directory directory){
        return skipSystemDirectoryByName(directory.getName());
    }

    public interface FileVisitor{
        void visit(File file) throws VfsError;
    }
    public interface DirectoryVisitor{
        void visit(Directory directory) throws Throwable;
    }

    /**
     * Passing a value typed as VfsVisitor selects the visitDirectory overload that reports both
     * directories and files.
     */
    public interface VfsVisitor extends DirectoryVisitor, FileVisitor{}


    /**
     * Inflates a gzip file in place: the data goes to a sibling named name + ".new", which is then
     * renamed to the original name; if inflating fails, the rename never runs.
     */
    public static void unzipFile(File srcDstFile) throws VfsError{
        final String fileName = srcDstFile.getName();
        final File inflatedFile =
                srcDstFile.getParent().resolveFile(fileName + ".new");

        unzipFile(srcDstFile, inflatedFile);

        // syncAndGet makes the rename finish before returning, so callers find the inflated
        // content under the original name.
        inflatedFile
                .rename(fileName)
                .syncAndGet();
    }


    public static void unzipFile(File sourceFile, File destFile) throws VfsError {
        FileStreamReader fileStreamReader = null;
        try {

            // Blocks until the inflated bytes are written and the writer is closed; a failure
            // surfaces as a VfsError from syncAndGet.
            fileStreamReader = new GzipStreamReader(sourceFile.openReaderStream());
            copy(fileStreamReader, destFile).syncAndGet();

        } finally {
            closeQuietly(fileStreamReader);
        }
    }

    /**
     * Inflates the file's first gzip layer and checks whether the inflated bytes start with the
     * gzip magic again. GZIPInputStream has no mark support, so the check reads two bytes and
     * closes the stream. Any exception, such as a corrupt first layer, yields false, and a file
     * that is not gzipped at all also yields false.
     */
    public static boolean isDoubleGzipped(File file) throws IOException {
        if (file.isGzipped()) {
            InputStream reader = null;
            try {
                reader = new GZIPInputStream(file.openInputStreamWrapper(1));

                return isGzipped(reader);
            } catch (Exception e) {
                //just means it's not gzipped
                return false;
            } finally {
                closeQuietly(reader);
            }
        }
        return false;
    }


    public static boolean isGzipped(java.io.File file) throws IOException {
        BufferedInputStream in = null;
        try {
            // A two-byte buffer is enough for the header and gives the stream mark/reset support,
            // so the check takes the mark/reset path.
            FileInputStream fin = new FileInputStream(file);
            in = new BufferedInputStream(fin, 2);

            return isGzipped(in);
        } finally {
            closeQuietly(in);
        }
    }


    public static boolean isGzipped(InputStream inputStream) throws IOException {
        boolean canReset = inputStream.markSupported();

        // If stream does not support mark/reset the header check consumes and closes the stream
        if (canReset) {
            return isGzippedMarkReset(inputStream);

        } else {
            return isGzippedConsumes(inputStream);
        }
    }

    private static boolean isGzippedConsumes(InputStream inputStream) throws IOException {
        try {
            // Gzip data starts with bytes 0x1f 0x8b; read little-endian, they give 0x1f | 0x8b <<
            // 8 = 0x8b1f, which is GZIP_MAGIC. On an empty stream both reads return -1, the OR is
            // -1, and the result is false.
            int header = inputStream.read() | (inputStream.read() << 8);
            return header == GZIPInputStream.GZIP_MAGIC;
        } finally {
            closeQuietly(inputStream);
        }
    }

    private static boolean isGzippedMarkReset(InputStream in) throws IOException {
        in.mark(2);
        // mark(2) keeps just the two header bytes, so reset rewinds the caller's stream to where
        // it was and the content can still be read in full.
        int header = in.read() | (in.read() << 8);
        in.reset();
        return header == GZIPInputStream.GZIP_MAGIC;
    }

    public static String printDir(Directory dir, String tab) throws Exception {
        return printDir(dir,tab, true);
    }
    /**
     * Builds an indented listing: each directory adds a newline, the tab prefix and name + "/",
     * then its files, then its subdirectories, each level one space deeper. A directory that does
     * not exist yields an empty string.
     */
    public static String printDir(Directory dir, String tab, boolean showDigest) throws Exception {

        if( ! dir.exists().syncAndGet() ){
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("\n"+tab);
        builder.append( dir.getName()).append("/");

        Iterator<File> fileIterator = dir.fileIterator().syncAndGet();
        while( fileIterator.hasNext() ){
            File f = fileIterator.next();
            builder.append(printFile(f, tab+" ", showDigest));
        }
        Iterator<Directory> iterator = dir.directoryIterator().syncAndGet();
        while( iterator.hasNext() ){
            Directory dd = iterator.next();
            builder.append(printDir(dd, tab+" ", showDigest));
        }

        return builder.toString();
    }

    public static String printFile(File file, String tab, boolean showDigest) throws Exception {

        if( ! file.exists().syncAndGet() ){
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append(tab);
        builder.append(file.getName());
        // With showDigest set, the second line holds the Base64 encoding of the file's entire
        // content, which is read fully into memory; empty files get no second line.
        if (showDigest &&  file.size().syncAndGet() > 0) {
            byte[] array = file.readAll().get();

            builder.append("\n");
            builder.append(tab);
            builder.append(Base64.getEncoder().encodeToString(array));
        }
        return builder.toString();
    }

    /**
     * Copies a tree recursively: the destination is created first, then each subdirectory is
     * copied depth first, then each file, and the WriteInfo holds the sum of all written lengths.
     * Every step blocks, so the future is already complete on return. The first failure ends the
     * walk and leaves whatever was copied so far in place.
     */
    public static Future<WriteInfo, VfsError> copy(Directory source, Directory destination ) {

        final Promise<WriteInfo, VfsError> promise = new Promise<>(VfsError.class );
        long size = 0;

        try {
            destination.createRecursive().syncAndGet();

            Iterator<Directory> directoryIterator = source.directoryIterator().syncAndGet();
            while ( directoryIterator.hasNext() ) {
                Directory subDirectory = directoryIterator.next();
                size += copy(subDirectory, destination.resolveDirectory(subDirectory.getName())).syncAndGet().getWrittenLength();
            }

            Iterator<File> fileIterator = source.fileIterator().syncAndGet();
            while ( fileIterator.hasNext() ) {
                File file = fileIterator.next();
                size += copy(file, destination.resolveFile(file.getName())).syncAndGet().getWrittenLength();
            }

        } catch (VfsError vfsError){
            return promise.setFailure(vfsError);

        } catch (Exception e) {
            return promise.setFailure(new VfsError(e));
        }

        return promise.setSuccess(new WriteInfoImpl(size));
    }

    public static Future<WriteInfo, VfsError> copy(File source, File destination) {
        return copy(source, destination, false);
    }

    public static Future<WriteInfo, VfsError> copyGetDigest(File source, File destination) {
        return copy(source, destination, true);
    }


    /**
     * Without a digest, the copy is left to the source file's own copy method; with one, the bytes
     * are streamed through a writer wrapped with SHA-256 and SHA-1 MessageDigest instances.
     */
    private static Future<WriteInfo, VfsError> copy(
            File source, File destination, boolean getDigest
    ) {
        try {
            if( !getDigest ){
                return source.copy(destination);

            } else {
                FileStreamReader reader = source.openReaderStream();
                return copy(reader, destination, true);
            }
        } catch (VfsError e) {
            // Failures are reported through the returned future rather than thrown, so callers
            // handle every error in one place.
            return new VfsPromise<>().setFailure(e);
        }catch (Exception e) {
            return new VfsPromise<>().setFailure(new VfsError(e));
        }
    }

    public static Future<WriteInfo, VfsError> copy(FileStreamReader reader, File destination) {
        return copy(reader, destination, false);
    }
    /**
     * Errors caught below close the reader, and the writer once opened, here. Once streaming
     * starts, copy(reader, writer) closes them.
     */
    public static Future<WriteInfo, VfsError> copy(FileStreamReader reader, File destination, boolean getDigest) {
        final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

        FileStreamWriter fileWriter = null;
        try {
            // Parent directories are created first so that openWriterStream has a place for the
            // file.
            destination.getParent().createRecursive().syncAndGet();
            fileWriter = destination.openWriterStream();
            fileWriter.emptyFile().syncAndGet();

            final FileStreamWriter writer;
            if( getDigest ) {
                final MessageDigest messageDigest, legacyMessageDigest;
                try {
                    messageDigest = MessageDigest.getInstance(sDIGEST_ALGORITHM);
                    legacyMessageDigest = MessageDigest.getInstance(sDIGEST_ALGORITHM_LEGACY);

                } catch (NoSuchAlgorithmException e) {
                    return promise.setFailure(e);
                }
                writer = new FileStreamWriterDigestCalculator(fileWriter, messageDigest, legacyMessageDigest);

            } else {
                writer = fileWriter;
            }
            return copy(reader, writer);

        } catch (VfsError vfsError) {
            closeQuietly(reader);
            closeQuietly(fileWriter);
            return promise.setFailure(vfsError);

        } catch (Exception e) {
            closeQuietly(reader);
            closeQuietly(fileWriter);
            return promise.setFailure(new VfsError(e));
        }
    }

    /**
     * Reads a chunk, writes it and reads again until a read leaves the buffer's writer index at
     * zero. The result is the future of writer.close(), so the WriteInfo the caller sees is
     * whatever the writer reports on close. The reader is closed on every path; the writer is
     * closed by that close on success and quietly on failure.
     */
    public static Future<WriteInfo, VfsError> copy(FileStreamReader reader, FileStreamWriter writer) {
        final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

        ByteBuf buffer = Unpooled.buffer(CHUNK_SIZE);
        //Read partial stuff

        try {
            reader.read(buffer).syncAndGet();
            while (buffer.writerIndex() > 0){
                writer.write(buffer).syncAndGet();
                reader.read(buffer).syncAndGet();
            }
            return writer.close().sync();

        } catch (VfsError vfsError) {
            closeQuietly(writer);
            return promise.setFailure(vfsError);

        } catch (Exception e) {
            closeQuietly(writer);
            return promise.setFailure(new VfsError(e));
        }
        finally {
            closeQuietly(reader);
        }
    }

    /**
     * Formats a throwable like a printed stack trace: its toString line, one "        at
     * Class.method (File.java:line)" line per frame, then "Caused by: " and the same output for
     * each cause in turn, recursively. Suppressed exceptions are not included.
     */
    public static String exceptionToString(Throwable e) {
        StringBuilder sb = new StringBuilder(128);

        addStackTraceElements(sb, e);

        Throwable cause = e.getCause();

        if( cause!=null ){
            sb.append("Caused by: ");
            sb.append(exceptionToString(cause));
        }
        return sb.toString(); }

    private static void addStackTraceElements(StringBuilder sb, Throwable e) {
        int n;
        StackTraceElement[] elements = e.getStackTrace();
        sb.append(e.toString());
        sb.append("\n");
        for(n = 0; n < elements.length; ++n) {
            sb.append("        at ");
            sb.append(elements[n].getClassName());
            sb.append(".");
            sb.append(elements[n].getMethodName());
            sb.append(" (");
            sb.append(elements[n].getFileName());
            sb.append(":");
            sb.append(elements[n].getLineNumber());
            sb.append(")");
            if (elements[n].isNativeMethod()) {
                sb.append(" [native]");
            }
            sb.append("\n");
        }
    }

    /**
     * Uses the same chunk loop as copy(reader, writer), but returns the summed lengths the writer
     * reports and closes neither stream, so the caller can append more or close them itself; a
     * failure propagates as VfsError.
     */
    public static long append(FileStreamReader reader, FileStreamWriter writer) throws VfsError {
        //TODO:Optimize
        ByteBuf buffer = Unpooled.buffer(CHUNK_SIZE);
        //Read partial stuff
        long written = 0;
        reader.read(buffer).syncAndGet();
        while (buffer.writerIndex() > 0){
            written += writer.write(buffer).syncAndGet().getWrittenLength();
            reader.read(buffer).syncAndGet();
        }

        return written;
    }

    /**
     * Blocks until close completes and drops any VfsError, so cleanup in catch and finally blocks
     * cannot mask the first failure; a null reader is ignored.
     */
    public static void closeQuietly(FileStreamReader reader) {
        if (reader != null) {
            try {
                reader.close().syncAndGet();
            } catch (VfsError e) {
            }
        }

    }

    /**
     * Works like the reader variant: it waits for close, discards a VfsError and ignores null.
     */
    public static void closeQuietly(FileStreamWriter writer) {

        if (writer != null) {
            try {
                writer.close().syncAndGet();
            } catch (VfsError e) {
            }
        }
    }

    /**
     * The file size serves as the initial capacity hint for both buffers; a failure reading the
     * size or opening the stream fails the future at once.
     */
    public static Future<byte[],VfsError> readAll(File file){
        final Promise<byte[],VfsError> promise = new VfsPromise<>();

        final Long size;
        final FileStreamReader streamReader;
        try {
            size = file.size().syncAndGet();
            streamReader = file.openReaderStream();
        }catch (VfsError err){
            return promise.setFailure(err);
        }
        return readAll(streamReader, size);
    }


    /**
     * Without a size, both buffers start at 1024 bytes and grow as bytes are appended.
     */
    public static Future<byte[],VfsError> readAll(FileStreamReader streamReader) {
        return readAll(streamReader, 1024l );
    }

    /**
     * Reads asynchronously: the listener appends each chunk from tmpBuffer to buffer and registers
     * itself again on the next read, until a read produces no bytes. The reader is then closed and
     * the future completes with exactly the bytes gathered. On a failed read, the reader is closed
     * and the cause is passed on.
     */
    public static Future<byte[],VfsError> readAll(final FileStreamReader streamReader, Long hintSize){
        final Promise<byte[],VfsError> promise = new VfsPromise<>();
        final ByteBuf tmpBuffer = Unpooled.buffer( hintSize.intValue() );
        final ByteBuf buffer = Unpooled.buffer( hintSize.intValue() );

        streamReader.read(tmpBuffer).addListener(new FutureListener<Void, VfsError>() {
            @Override
            public void operationComplete(Future<Void, VfsError> future) throws Exception {

                if (!future.isSuccess()) {
                    closeQuietly(streamReader);
                    try {
                        promise.setFailure(future.cause());
                    }catch (Exception e){
                        promise.setFailure(new VfsError(e));
                    }
                    return ;

                }

                if (tmpBuffer.writerIndex() == 0){
                    closeQuietly(streamReader);
                    // copy(0, writerIndex) yields a new heap buffer sized to the data, so array()
                    // returns an array with no spare capacity.
                    promise.setSuccess(buffer.copy(0, buffer.writerIndex()).array());

                }else {
                    buffer.writeBytes(tmpBuffer);
                    streamReader.read(tmpBuffer).addListener(this);
                }
            }
        });

        return promise;
    }


    /**
     * Returns the digests of the uncompressed content plus its length. When fileSize and
     * uncompressedSize differ, say 300 and 1000, the input may be gzipped: its first two bytes are
     * checked, and on a gzip magic match reading goes through GZIPInputStream. Equal sizes mean
     * the bytes are hashed as they are. A negative uncompressedSize is refused with an unchecked
     * exception, and the stream is closed in finally.
     */
    public static Pair<Set<String>, Long> computeDigests(InputStream inputStream, long fileSize, long uncompressedSize) throws VfsError {
        try {

            if (uncompressedSize < 0){
                throw new RuntimeException();
            }

            if(fileSize != uncompressedSize ){
                // Buffering guarantees mark support, so the header check rewinds the stream
                // instead of consuming and closing it.
                if (!inputStream.markSupported()) {
                    inputStream = new BufferedInputStream(inputStream);
                }

                if (isGzipped(inputStream)) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            }
            return computeUncompressedDigest(inputStream);

        } catch (IOException e) {
            throw new VfsError(e);

        }finally {
            // Closes the outermost wrapper, which in turn closes the stream passed in.
            closeQuietly(inputStream);
        }
    }

    /**
     * Works like the stream variant, but the compressed length is the file's current size and the
     * stream opened here is closed in finally.
     */
    public static Pair<Set<String>, Long> computeDigests(File file, long uncompressedSize) throws VfsError {
        InputStream inputStream = file.openInputStreamWrapper();

        try {
            if (uncompressedSize < 0){
                throw new RuntimeException();
            }

            if(file.size().syncAndGet() != uncompressedSize ){

                if (!inputStream.markSupported()) {
                    inputStream = new BufferedInputStream(inputStream);
                }

                if (isGzipped(inputStream)) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            }

            return computeUncompressedDigest(inputStream);

        } catch (IOException e) {
            throw new VfsError(e);

        }finally {
            closeQuietly(inputStream);
        }

    }


    /**
     * Reads the stream to its end through three chained DigestInputStreams, so one pass feeds
     * every byte to SHA-384, SHA-256 and SHA-1 while the bytes themselves are discarded. The
     * digests are added as SHA-256, SHA-1, SHA-384 to a LinkedHashSet that keeps that order; their
     * encoded lengths of 44, 28 and 64 characters differ, so the set always holds three entries.
     * The caller closes the stream.
     */
    public static Pair<Set<String>, Long> computeUncompressedDigest(InputStream uncompressed) throws VfsError {

        // find base64 value
        try {
            MessageDigest sha384Digest = MessageDigest.getInstance(sDIGEST_ALGORITHM_NEW);
            MessageDigest sha256Digest = MessageDigest.getInstance(sDIGEST_ALGORITHM);
            MessageDigest sha1Digest = MessageDigest.getInstance(sDIGEST_ALGORITHM_LEGACY);

            DigestInputStream sha384InputStream = new DigestInputStream(uncompressed, sha384Digest);
            DigestInputStream sha256InputStream = new DigestInputStream(sha384InputStream, sha256Digest);
            DigestInputStream sha1InputStream = new DigestInputStream(sha256InputStream, sha1Digest);

            //we do some read, but will not do much with the result, since it's pure digest
            int size = IOUtils.copy(sha1InputStream, new NullOutputStream());

            Set<String> digests = new LinkedHashSet<>(3);
            digests.add( encodeFSSafeBase64(sha256Digest.digest()) );
            digests.add( encodeFSSafeBase64(sha1Digest.digest()) );

            //the third algo is for the future
            digests.add( encodeFSSafeBase64(sha384Digest.digest()) );
            // The length is IOUtils.copy's int count; commons-io reports -1 when more than
            // Integer.MAX_VALUE bytes were copied.
            return Pair.of(digests, (long)size);

        } catch (Exception e) {
            throw new VfsError(e);
        }
    }

    /**
     * Standard Base64 with each '/' turned into ',' so the value can serve as a file name; '+' and
     * '=' padding are kept. For example, bytes FF FF FF encode to "////" and come out as ",,,,".
     */
    public static String encodeFSSafeBase64(byte[] data){
        Base64.Encoder encoder = Base64.getEncoder();

        byte[] encoded = encoder.encode(data);

        for(int i=0; i < encoded.length; ++i){
            if( encoded[i] == (byte) '/' ){
                encoded[i] = (byte)',';
            }
        }

        try {
            return new String(encoded, "utf-8");

        }catch (UnsupportedEncodingException e){
            //will never happen
            return null;
        }

    }

    public static Pair<Set<String>, Long> computeUncompressedDigest(File blobFile) throws VfsError {
        InputStream inputStream = blobFile.openInputStreamWrapper();
        try {
            return computeUncompressedDigest(inputStream);

        }finally {
            closeQuietly(inputStream);
        }
    }


    /**
     * Closes every non-null argument in order and swallows any Throwable, Errors included, so one
     * failing close does not stop the rest; InputStream arguments elsewhere in this class resolve
     * to this overload.
     */
    public static void closeQuietly(final AutoCloseable... closeables) {
        for (final AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final Throwable ignored) {
                }
            }
        }
    }

    /**
     * Both OS checks upper-case os.name on every call, so the match ignores case.
     */
    public static boolean isOsWindows() {
        return System.getProperty("os.name").toUpperCase().startsWith("WIN");
    }

    public static boolean isOsMac() {
        return System.getProperty("os.name").toUpperCase().contains("MAC");
    }

    /**
     * Walks in pre-order: each subdirectory is passed to the visitor and then walked before its
     * next sibling, and a directory's files come after all its subdirectories and their contents.
     * A missing directory is skipped silently, and the root itself is never passed to the visitor.
     */
    public static void visitDirectory(Directory dir, VfsUtils.VfsVisitor visitor) throws Throwable {
        if( ! dir.exists().syncAndGet() ) return;

        Iterator<Directory> iterator = dir.directoryIterator().syncAndGet();
        while ( iterator.hasNext() ) {
            Directory directory = iterator.next();
            visitor.visit(directory);
            // The argument keeps the static type VfsVisitor, so recursion stays in this overload
            // and files are still reported.
            visitDirectory(directory, visitor);
        }

        Iterator<File> fileIterator = dir.fileIterator().syncAndGet();
        while ( fileIterator.hasNext() ) {
            visitor.visit(fileIterator.next());
        }
    }
    /**
     * Uses the same pre-order walk, but reports directories only.
     */
    public static void visitDirectory(Directory dir, VfsUtils.DirectoryVisitor visitor) throws Throwable {
        if( ! dir.exists().syncAndGet() ) return;

        Iterator<Directory> iterator = dir.directoryIterator().syncAndGet();
        while ( iterator.hasNext() ) {
            Directory directory = iterator.next();
            visitor.visit(directory);
            visitDirectory(directory, visitor);
        }
    }

    /**
     * Reports files only: all files under subdirectories come before the files directly in dir.
     */
    public static void visitDirectory(Directory dir, VfsUtils.FileVisitor visitor) throws Throwable {
        if( ! dir.exists().syncAndGet() ) return;

        Iterator<Directory> iterator = dir.directoryIterator().syncAndGet();
        while ( iterator.hasNext() ) {
            visitDirectory(iterator.next(), visitor);
        }

        Iterator<File> fileIterator = dir.fileIterator().syncAndGet();
        while ( fileIterator.hasNext() ) {
            File f = fileIterator.next();
            visitor.visit(f);
        }
    }

    /**
     * Reports whether the storage backend can copy source to destination directly. For
     * S3-compatible sources the file systems decide, and a destination of another type makes the
     * cast throw, which the catch turns into false. Container-based sources need a destination of
     * the same class and an equal client that supports copying. Any other source, and any
     * exception, gives false.
     */
    public static boolean supportDirectCopy(File source, File destination) {
        try {
            if (source instanceof AbstractS3CompatibleFile) {
                return ((AbstractS3CompatibleFile) source)
                        .getFS()
                        .supportCopy(((AbstractS3CompatibleFile) destination).getFS());

            } else if(source instanceof ContainerBasedObjectStorageFile) {
                return source.getClass().equals(destination.getClass()) &&
                        ((ContainerBasedObjectStorageFile) source).getClient().supportCopy() &&
                        ((ContainerBasedObjectStorageFile) source).getClient().equals((((ContainerBasedObjectStorageFile) destination).getClient()))
                        ;
            }

            return false;

        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reads the stream to its end and decodes it with the platform default charset; the stream is
     * left open.
     */
    public static String toString(InputStream in) throws IOException {
        return new String(IOUtils.toByteArray(in));
    }
}
