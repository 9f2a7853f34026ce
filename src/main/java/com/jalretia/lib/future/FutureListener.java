package com.jalretia.lib.future;

import io.netty.util.concurrent.GenericProgressiveFutureListener;

public interface FutureListener<V, E extends Exception> extends GenericProgressiveFutureListener<Future<V, E>>
{
	/**
	 * Progress is ignored by default, so implementers only write operationComplete.
	 */
	@Override
	default void operationProgressed(Future<V, E> future, long progress, long total)
	{
	}

	/**
	 * The failure of a failed future, of type E or not: cause() throws one of another type as a
	 * RuntimeException, which is returned here instead, so it can be forwarded.
	 */
	static Throwable failureOf(Future<?, ?> future)
	{
		try
		{
			return future.cause();
		}
		catch( RuntimeException e )
		{
			return e;
		}
	}
}
