/*
 * Registers itself on every future and keeps a private list of those still pending; each
 * completion callback, serialized by mLock, removes its future and then decides the aggregate
 * promise returned by future().
 */
package com.jalretia.lib.future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Completes its own promise when every given future succeeds, or with the first failure. The
 * success value is always null. With an empty list no callback ever arrives, so the promise
 * succeeds at once.
 */
public final class FutureAggregator<V,E extends Exception> implements FutureListener<V, E>
{
    private final ArrayList<Future<V,E>> mFutures;
    private final Promise<V,E> mPromise;
    private boolean mIsFailed = false;
    private final Lock mLock = new ReentrantLock();

    @SafeVarargs
    public FutureAggregator(Class<E> exceptionType,Future<V, E>... futures)
    {
        this( exceptionType, Arrays.asList( futures ) );
    }

    public FutureAggregator(Class<E> exceptionType,List<Future<V, E>> futures)
    {
        // Copied before listeners are added, since an already-done future may notify during
        // addListener and the callback must then find it here.
        mFutures = new ArrayList<Future<V, E>>( futures );
        mPromise = new Promise<V, E>(exceptionType);
        for( Future<V, E> future : futures )
        {
            future.addListener(this);
        }
        if( futures.isEmpty() )
        {
            mPromise.setSuccess( null );
        }
    }

    public Future<V, E> future()
    {
        return mPromise;
    }

    @Override
    public void operationComplete( Future<V, E> future )
    {
        mLock.lock();
        try
        {
            // A future absent from the pending list, such as one reported twice, raises a
            // RuntimeException.
            boolean existed = mFutures.remove( future );
            if( !existed )
            {
                throw new RuntimeException();
            }

            // Example: A fails, then B succeeds; the promise fails with A's cause and B's
            // completion changes nothing.
            if( !future.isSuccess() && !mIsFailed )
            {
                mIsFailed = true;
                mPromise.setFailure( FutureListener.failureOf( future ) );
            }
            else if( mFutures.isEmpty() && !mIsFailed )
            {
                mPromise.setSuccess( null );
            }
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Progress is ignored.
     */
    @Override
    public void operationProgressed( Future<V, E> future, long progress, long total )
    {

    }
}
