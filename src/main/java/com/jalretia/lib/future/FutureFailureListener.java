/*
 * Forwards a watched future's outcome into a promise of a possibly different value type: failures
 * are copied, successes go through a handler that decides what to complete.
 */
package com.jalretia.lib.future;

public class FutureFailureListener<P, V, E extends Exception> implements FutureListener<V, E>
{
    private final Promise<P, E> mPromise;
    private final FutureSuccessHandler<P, V, E> mFutureSuccessHandler;

    public FutureFailureListener(Promise<P, E> promise)
    {
        // Default handler completes the target with null, discarding the value.
        this( promise, new FutureSuccessHandler<P, V, E>()
        {
            @Override
            public void handle( Promise<P, E> promise, V value )
            {
                promise.setSuccess( null );
            }
        } );
    }

    public FutureFailureListener(Promise<P, E> promise, FutureSuccessHandler<P, V, E> futureSuccessHandler)
    {
        mPromise = promise;
        mFutureSuccessHandler = futureSuccessHandler;
    }

    @Override
    public void operationComplete( Future<V, E> future ) throws Exception
    {
        if( future.isSuccess() )
        {
            mFutureSuccessHandler.handle( mPromise, future.get() );
        }
        else if( !mPromise.isDone() )
        {
            mPromise.setFailure( FutureListener.failureOf( future ) );
        }
    }

    public interface FutureSuccessHandler<P, V, E extends Exception>
    {
        void handle( Promise<P, E> promise, V value );
    }
}
