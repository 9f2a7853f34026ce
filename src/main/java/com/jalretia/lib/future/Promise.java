/*
 * Netty progressive promise bound to ImmediateEventExecutor, so listeners run on the completing
 * thread, with a Class token for E that splits failures into E and everything else. Setters,
 * listener and wait methods delegate to Netty and return this typed object for chaining;
 * syncAndGet and cause build on Netty's sync and cause.
 */
package com.jalretia.lib.future;

import io.netty.util.concurrent.BlockingOperationException;
import io.netty.util.concurrent.DefaultProgressivePromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.ProgressiveFuture;

public class Promise<V, E extends Exception> extends DefaultProgressivePromise<V> implements Future<V, E>
{
	/**
	 * Runtime class token, needed because E is erased; cause() tests failures against it.
	 */
	private final Class<E> mExceptionType;

	public Promise(Class<E> exceptionType)
	{
		super( ImmediateEventExecutor.INSTANCE );
		mExceptionType = exceptionType;
	}

	@Override
	protected void checkDeadLock()
	{
		EventExecutor e = executor();
		if( e != null &&
			e != ImmediateEventExecutor.INSTANCE &&
			e.inEventLoop() )
		{
			throw new BlockingOperationException();
		}
	}

	@Override
	public Promise<V, E> setSuccess( V result )
	{
		super.setSuccess( result );
		return this;
	}

	@Override
	public Promise<V, E> setFailure( Throwable cause )
	{
		super.setFailure( cause );
		return this;
	}

	@Override
	public V syncAndGet() throws E
	{
		try
		{
			while(!isDone())
			{
				sync();
			}
		}
		catch( InterruptedException e )
		{
			// An interrupt while waiting surfaces as a RuntimeException wrapping the
			// InterruptedException, so callers only declare E.
			throw new RuntimeException( e );
		}

		if( !isDone() )
		{
			throw new RuntimeException();
		}

		if( isSuccess() )
		{
			// A promise completed with null returns null.
			return getNow();
		}
		else
		{
			throw cause();
		}
	}

	@Override
	public E cause()
	{
		// Null when not failed, E when the failure is an instance of mExceptionType, a
		// RuntimeException rethrown as is, any other Throwable wrapped in a new RuntimeException.
		// Example: with E = IOException, a stored IllegalStateException is thrown, not returned.
		Throwable cause = super.cause();
		if( cause == null )
		{
			return null;
		}
		else
		{
			if( mExceptionType.isInstance( cause ) )
			{
				return mExceptionType.cast( cause );
			}
			else
			{
				if( cause instanceof RuntimeException )
				{
					throw (RuntimeException) cause;
				}
				else
				{
					throw new RuntimeException( cause );
				}
			}
		}
	}

	/**
	 * Overloads for plain and progressive listeners all forward to Netty and return this, keeping
	 * the typed future for chained calls.
	 */
	@Override
	public Promise<V, E> addListener(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener)
	{
		super.addListener( listener );
		return this;
	}

	@Override
	public Promise<V, E> addListeners(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners)
	{
		super.addListeners( listeners );
		return this;
	}

	@Override
	public Promise<V, E> removeListener(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener)
	{
		super.removeListener( listener );
		return this;
	}

	@Override
	public Promise<V, E> removeListeners(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners)
	{
		super.removeListeners( listeners );
		return this;
	}

	@Override
	public Future<V, E> addListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> progressiveFutureListener)
	{
		super.addListener( progressiveFutureListener );
		return this;
	}

	@Override
	public Future<V, E> addListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... progressiveFutureListeners)
	{
		super.addListeners( progressiveFutureListeners );
		return this;
	}

	@Override
	public Future<V, E> removeListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> progressiveFutureListener)
	{
		super.removeListener( progressiveFutureListener );
		return this;
	}

	@Override
	public Future<V, E> removeListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... progressiveFutureListeners)
	{
		super.removeListeners( progressiveFutureListeners );
		return this;
	}

	@Override
	public Promise<V, E> sync() throws InterruptedException
	{
		super.sync();
		return this;
	}

	@Override
	public Promise<V, E> syncUninterruptibly()
	{
		super.syncUninterruptibly();
		return this;
	}

	@Override
	public Promise<V, E> await() throws InterruptedException
	{
		super.await();
		return this;
	}

	@Override
	public Promise<V, E> awaitUninterruptibly()
	{
		super.awaitUninterruptibly();
		return this;
	}
}
