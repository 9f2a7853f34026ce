/*
 * Copies a finished future's value or failure into a promise of the same types, chaining one
 * outcome onto another.
 */
package com.jalretia.lib.future;

public class SimpleFutureListener<V, E extends Exception> implements FutureListener<V, E>
{
	private final Promise<V, E> mPromise;

	public SimpleFutureListener(Promise<V, E> promise)
	{
		mPromise = promise;
	}

	@Override
	public void operationComplete(Future<V, E> future) throws Exception
	{
		if( future.isSuccess() )
		{
			mPromise.setSuccess( future.get() );
		}
		else
		{
			mPromise.setFailure( FutureListener.failureOf( future ) );
		}
	}
}
