/*
 * Writes a file through an AsynchronousFileChannel at its own offset, with a RandomAccessFile on
 * the same file for resizing and seeking. The constructor opens both, and close closes both. Each
 * write goes to the current offset and advances it by the count the channel reports. truncate,
 * seek and emptyFile move the offset so that later writes land where they set it.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.WriteInfoImpl;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.tuple.Pair;

public class AsyncFileStreamWriter implements FileStreamWriter {

    private File mRealFile;
    private RandomAccessFile mRandomAccessFile;
    private AsynchronousFileChannel mChannel;
    /**
     * The offset for the next channel write; the RandomAccessFile pointer is moved alongside it
     * but is not used for writing.
     */
    private long mPosition;

    public AsyncFileStreamWriter(com.jalretia.lib.vfs.File file) throws VfsError {
        try {
            mRealFile = new File(file.getPath().toString());
            // Mode "rw" creates the file if it is missing, which must happen before the channel
            // opens with WRITE alone, since that option does not create files.
            mRandomAccessFile = new RandomAccessFile(mRealFile, "rw");
            final Path path = Paths.get(mRealFile.getPath());
            mChannel = AsynchronousFileChannel.open(path, StandardOpenOption.WRITE);
            mPosition = 0;
        } catch (FileNotFoundException e) {
            // A FileNotFoundException whose message mentions "denied" becomes a permission error;
            // any other becomes FileDoesNotExist.
            if (e.getMessage() != null && e.getMessage().contains("denied")) {
                throw new MissingReadPermissions(file.getPath());
            }
            throw new FileDoesNotExist(file.getPath());
        } catch (IOException e) {
            // Other I/O errors, such as the channel failing to open, are wrapped as a VfsError.
            throw new VfsError(e);
        }
    }

    @Override
    public Future<WriteInfo, VfsError> write(ByteBuf source) {
        final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

        // Writes the source's readable bytes at the current offset, and the WriteInfo reports how
        // many the channel wrote.
        mChannel.write(source.nioBuffer(), mPosition, Pair.of(promise, source), new CompletionHandler<Integer, Pair<Promise, ByteBuf>>() {

            @Override
            public void completed(Integer result, Pair<Promise, ByteBuf> context) {
                // The offset only moves when a write completes; on failure it stays where it was.
                mPosition += result;
                context.getValue().resetReaderIndex();
                context.getKey().setSuccess(new WriteInfoImpl(result));
            }

            @Override
            public void failed(Throwable exc, Pair<Promise, ByteBuf> context) {
                context.getKey().setFailure(exc);
            }
        });

        return promise;
    }

    @Override
    public Future<Null, VfsError> truncate(long newLength) {
        try {
            mRandomAccessFile.setLength(newLength);
            // Seeking to the new length makes the next write continue at the new end. For example,
            // truncate(10) on a 100-byte file leaves 10 bytes and the next write goes to offset
            // 10.
            seek(newLength);
        } catch (final IOException e) {
            return new VfsPromise<Null, VfsError>().setFailure(e);
        }
        return new VfsPromise<Null, VfsError>().setSuccess(null);
    }

    @Override
    public Future<Null, VfsError> seek(long position) {
        final Promise<Null, VfsError> promise = new VfsPromise<>();
        try {
            mRandomAccessFile.seek(position);
            // The offset changes only after the RandomAccessFile seek succeeds, so a failed seek
            // leaves both positions as they were.
            mPosition = position;
        } catch (IOException e) {
            return promise.setFailure(new VfsError(e));
        }
        return promise.setSuccess(null);
    }

    @Override
    public Future<WriteInfo, VfsError> close() {
        final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        try {
            mChannel.close();
            mRandomAccessFile.close();
            promise.setSuccess(new WriteInfoImpl(0L));
        } catch (IOException e) {
            promise.setFailure(e);
        }
        return promise;
    }

    @Override
    public Future<Null, VfsError> emptyFile() {
        // Truncating to 0 also resets the offset to 0, so the next write starts the file afresh.
        return truncate(0L);
    }
}
