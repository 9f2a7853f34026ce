package com.jalretia.lib.vfs.sproxyd;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * This stream is filled by append while it is being read. Until noMoreData is called, running out
 * of buffered bytes reads as 0 rather than -1, so readers do not treat it as end of stream. A
 * single-byte read, where 0 would be a byte, waits instead for data or the end.
 */
public class SequenceByteBufInputStream extends ByteBufInputStream {

    private final ByteBuf byteBuf;
    private boolean waitingData = true;

    public SequenceByteBufInputStream(long initialBufferSize) {
        // The initial size is truncated to int, so it must fit in an int.
        this(Unpooled.buffer((int) initialBufferSize));
    }

    private SequenceByteBufInputStream(ByteBuf byteBuf) {
        super(byteBuf);
        this.byteBuf = byteBuf;
    }

    @Override
    public synchronized int available() throws IOException {
        return byteBuf.writerIndex() - byteBuf.readerIndex();
    }

    public synchronized void append(ByteBuf byteBuf) {
        // The argument's already-read bytes are discarded before its readable bytes are copied in.
        byteBuf.discardReadBytes();
        this.byteBuf.writeBytes(byteBuf);
        notifyAll();
    }

    private int returnClosed(int read) {
        if (read == -1 && waitingData) {
            return 0;
        } else {
            return read;
        }
    }

    @Override
    public synchronized int read() throws IOException {
        while (waitingData && byteBuf.readableBytes() == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        return returnClosed(super.read());
    }

    @Override
    public synchronized int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        return returnClosed(super.read(buffer, offset, length));
    }

    public synchronized int getWriterIndex() {
        return byteBuf.writerIndex();
    }

    public synchronized void noMoreData() {
        waitingData = false;
        notifyAll();
    }
}
