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
}
