/*
 * Reads a file through an AsynchronousFileChannel, keeping its own offset instead of the
 * channel's. Each read fills the destination buffer from index 0 and completes its promise from
 * the channel's completion handler. A successful read advances the offset by the number of bytes
 * read. seek only moves that offset, and close closes the channel.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.tuple.Pair;

public class AsyncFileStreamReader implements FileStreamReader {

    private AsynchronousFileChannel mChannel;
    /**
     * The offset for the next read, changed only by completed reads and by seek.
     */
    private long mPosition;

    public AsyncFileStreamReader(File file) {
        try {
            final Path path = Paths.get(file.getPath().toString());
            mChannel = AsynchronousFileChannel.open(path, StandardOpenOption.READ);
            mPosition = 0;
        } catch (final IOException e) {
            // Any IOException on open is reported as a missing file.
            throw new RuntimeException("The file " + file.getPath().toString() + " does not exists.", e);
        }
    }

    @Override
    public Future<Void, VfsError> read(ByteBuf destination) {
        // Asks for as many bytes as the buffer can hold.
        return read(destination, destination.capacity());
    }

    @Override
    public Future<Void, VfsError> read(ByteBuf destination, long length) {
        final Promise<Void, VfsError> promise = new VfsPromise<>();
        // Lengths outside 0 to capacity fail the promise without touching the buffer or the
        // offset.
        if (length < 0) {
            promise.setFailure(new VfsError("Invalid negative length read."));
            return promise;
        }

        if (length > destination.capacity()) {
            promise.setFailure(new VfsError("Length too big for buffer size."));
            return promise;
        }

        // Setting the indexes to 0 and length makes nioBuffer() expose exactly length bytes from
        // the start. With capacity 4096 and length 1024, the channel reads at most 1024 bytes into
        // positions 0 to 1023.
        destination.setIndex(0, (int) length);

        mChannel.read(destination.nioBuffer(), mPosition, Pair.of(promise, destination), new CompletionHandler<Integer, Pair<Promise, ByteBuf>>() {

            @Override
            public void completed(Integer result, Pair<Promise, ByteBuf> context) {
                // End of file (-1) is turned into 0, so the offset stays put and an empty buffer
                // signals the end. For example, asking for 1024 bytes with 300 left gives an
                // offset +300 and a writerIndex of 300.
                int bytesRead = result == -1 ? 0 : result;
                mPosition += bytesRead;
                // The buffer's readable region becomes exactly the bytes that arrived: the
                // writerIndex is set to the count and the readerIndex goes back to its mark.
                context.getValue().writerIndex(bytesRead);
                context.getValue().resetReaderIndex();
                context.getKey().setSuccess(null);
            }

            @Override
            public void failed(Throwable exc, Pair<Promise, ByteBuf> context) {
                // On failure the buffer is left empty and the offset is not advanced.
                context.getValue().writerIndex(0);
                context.getValue().resetReaderIndex();
                context.getKey().setFailure(exc);
            }
        });

        return promise;
    }

    @Override
    public long size() {
        try {
            return mChannel.size();
        } catch (final IOException e) {
            // An I/O error reports size 0, the same as an empty file.
            return 0;
        }
    }

    @Override
    public void seek(long position) {
        // There is no range check; a position past the end makes the next read hit end of file and
        // return 0 bytes.
        mPosition = position;
    }

    @Override
    public long getCurrentSeek() {
        return mPosition;
    }

    @Override
    public Future<IoStats, VfsError> close() {
        final Promise<IoStats, VfsError> promise = new VfsPromise<>();
        try {
            mChannel.close();
            promise.setSuccess(new IoStats(0L));
        } catch (IOException e) {
            promise.setFailure(e);
        }
        return promise;
    }
}
