/*
 * Narrows Netty's ProgressiveFuture so that listener, sync and await calls return this typed
 * future for chaining, and adds a failure type E: cause() reports E and syncAndGet throws it.
 */
package com.jalretia.lib.future;

import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ProgressiveFuture;

public interface Future<V, E extends Exception> extends ProgressiveFuture<V>
{
  /**
   * Promise implements this by waiting until done, then returning the value or throwing cause().
   */
  V syncAndGet() throws E;

  Future<V, E> addListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> progressiveFutureListener);

  Future<V, E> addListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> ... progressiveFutureListeners);

  Future<V, E> removeListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> progressiveFutureListener);

  Future<V, E> removeListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> ... progressiveFutureListeners);

  Future<V, E> sync() throws InterruptedException;

  Future<V, E> syncUninterruptibly();

  Future<V, E> await() throws InterruptedException;

  Future<V, E> awaitUninterruptibly();

  E cause();
}
