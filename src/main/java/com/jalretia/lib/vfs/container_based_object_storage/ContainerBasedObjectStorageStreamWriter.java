package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.WriteInfoImpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

/**
 * Collects the content in memory and uploads it as the whole object on close, since the store
 * needs the size before the data. Writes land at the current position; seek and truncate move it.
 * An unclosed writer stores nothing.
 */
public class ContainerBasedObjectStorageStreamWriter implements FileStreamWriter {
    private final ActivityManager mActivityManager;
    private final ContainerBasedObjectStorageClient mClient;
    private final String mContainer;
    private final String mObject;
    private final ByteBuf mContent = Unpooled.buffer();
    private int mPosition = 0;
    /** the outcome of the first close, which later closes answer again */
    private Future<WriteInfo, VfsError> mClosed = null;

    public ContainerBasedObjectStorageStreamWriter(ActivityManager activityManager,
            ContainerBasedObjectStorageClient client, String container, String object) {
        mActivityManager = activityManager;
        mClient = client;
        mContainer = container;
        mObject = object;
    }

    /**
     * Copies the buffer's readable bytes without consuming them.
     */
    @Override
    public synchronized Future<WriteInfo, VfsError> write(ByteBuf buffer) {
        final int length = buffer.readableBytes();
        setLength(Math.max(mContent.writerIndex(), mPosition + length));
        mContent.setBytes(mPosition, buffer, buffer.readerIndex(), length);
        mPosition += length;
        return new VfsPromise<WriteInfo, VfsError>().setSuccess(new WriteInfoImpl(length));
    }

    /**
     * A longer length pads with zero bytes.
     */
    private void setLength(int length) {
        if (length > mContent.writerIndex()) {
            mContent.writeZero(length - mContent.writerIndex());
        } else {
            mContent.writerIndex(length);
        }
    }

    /**
     * Cuts or pads the content to length and moves the position there.
     */
    @Override
    public synchronized Future<Null, VfsError> truncate(long length) {
        setLength(Math.toIntExact(length));
        mPosition = (int) length;
        return new VfsPromise<Null, VfsError>().setSuccess(null);
    }

    @Override
    public synchronized Future<Null, VfsError> seek(long position) {
        mPosition = Math.toIntExact(position);
        return new VfsPromise<Null, VfsError>().setSuccess(null);
    }

    @Override
    public Future<Null, VfsError> emptyFile() {
        return truncate(0L);
    }

    /**
     * Uploads the content in an activity; the written length is the object's size.
     */
    @Override
    public synchronized Future<WriteInfo, VfsError> close() {
        if (mClosed == null) {
            final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
            final long size = mContent.readableBytes();
            mActivityManager.addActivity(() -> {
                try {
                    mClient.upload(mContainer, mObject, size, new ByteBufInputStream(mContent, true)).syncAndGet();
                    promise.setSuccess(new WriteInfoImpl(size));
                } catch (Exception e) {
                    promise.setFailure(VfsError.wrapIfNeeded(e));
                }
            });
            mClosed = promise;
        }
        return mClosed;
    }
}
