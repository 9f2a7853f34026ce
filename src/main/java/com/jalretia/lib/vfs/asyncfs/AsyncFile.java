/*
 * Gives files async reader and writer streams and limits how many copies run at once across all
 * instances. A static counter, guarded by a static lock, counts copies in flight. copy waits while
 * the counter is at MAX_COPY, then increments it. The file registers itself as a listener on each
 * copy's future, and operationComplete decrements the counter when that copy finishes.
 */
package com.jalretia.lib.vfs.asyncfs;

import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.WriteInfo;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.niofs.NioFile;

import io.netty.util.concurrent.FutureListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AsyncFile extends NioFile implements FutureListener<WriteInfo> {

    /**
     * Static, so the limit applies to copies started from every AsyncFile, not just one file.
     */
    private static int mCounter = 0;
    private static Lock mLock = new ReentrantLock();
    public static final int MAX_COPY = 100;

    public AsyncFile(ZxVFS vfs, Directory parent, String name) {
        super(vfs, parent, name);
    }

    @Override
    public FileStreamWriter openWriterStream() throws VfsError {
        // The writer is only built after create() has been waited on synchronously.
        create().syncAndGet();
        return new AsyncFileStreamWriter(this);
    }

    @Override
    public FileStreamReader openReaderStream() throws VfsError {
        // Existence is checked before readability, so a missing file reports FileDoesNotExist
        // rather than a permission error.
        if (!internalExists()) {
            throw new FileDoesNotExist(getPath());
        }

        if (!isReadable().syncAndGet()) {
            throw new MissingReadPermissions(getPath());
        }

        return new AsyncFileStreamReader(this);
    }

    @Override
    public Future<WriteInfo, VfsError> copy(File destination) {
        mLock.lock();
        final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        try {
            // wait until fewer than MAX_COPY copies are in flight across all files
            while (mCounter >= MAX_COPY) {
                // The lock is released while yielding so that operationComplete can take it and
                // decrement the counter. Holding the lock here would keep the counter at MAX_COPY
                // forever. For example, with 100 copies running, a 101st caller spins until one of
                // them finishes.
                mLock.unlock();
                Thread.yield();
                mLock.lock();
            }
            mCounter++;
        	Future<WriteInfo, VfsError> future = VfsUtils.copy(openReaderStream(),destination);
        	// Registering this listener is what eventually frees the slot taken above, whether the
        	// copy succeeds or fails.
        	future.addListener(this);
            return future;
        } catch (VfsError vfsError) {
            // If opening the reader or starting the copy throws, the slot is given back at once
            // and the error is returned through the otherwise unused promise.
            mCounter--;
            promise.setFailure(vfsError);
            return promise;
        } finally {
            mLock.unlock();
        }
        
    }

    @Override
    public void operationComplete(io.netty.util.concurrent.Future<WriteInfo> writeInfoFuture) throws Exception {
        mLock.lock();
        try {
            if (writeInfoFuture.isSuccess()) {
                WriteInfo res = writeInfoFuture.get();
                res.getWrittenLength();
            } else {
                System.out.println("copy failed : "+writeInfoFuture.cause());
            }
            mCounter--;
        } finally {
            mLock.unlock();
        }
    }
}
