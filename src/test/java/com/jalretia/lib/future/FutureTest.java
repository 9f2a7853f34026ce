/*
 * Exercises the promise and future types through their public calls: a Promise is completed with
 * setSuccess or setFailure and read with syncAndGet, FutureAggregator joins several promises into
 * one future, and the listener types copy one promise's outcome into another. Each test builds
 * fresh promises, completes them in a set order and checks the state or the exception that
 * syncAndGet then gives. The tests pin down how a cause reaches the caller. A cause of the
 * declared type E, or an unchecked one, is rethrown as is. Any other checked cause arrives wrapped
 * in a RuntimeException.
 */
package com.jalretia.lib.future;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class FutureTest
{
  @Test
  void syncAndGetReturnsTheValueOrMapsTheCause() throws Exception
  {
    // setSuccess returns an object whose syncAndGet gives the value at once, so completion and
    // read chain in one expression.
    assertEquals("v", new Promise<String, IOException>(IOException.class).setSuccess("v").syncAndGet());

    Promise<String, IOException> typed = new Promise<>(IOException.class);
    typed.setFailure(new IOException("io"));
    assertEquals("io", assertThrows(IOException.class, typed::syncAndGet).getMessage());

    Promise<String, IOException> unchecked = new Promise<>(IOException.class);
    unchecked.setFailure(new IllegalStateException("state"));
    assertEquals("state", assertThrows(IllegalStateException.class, unchecked::syncAndGet).getMessage());

    Promise<String, IOException> other = new Promise<>(IOException.class);
    other.setFailure(new SQLException("sql"));
    // SQLException is checked but is not an IOException, so it cannot be thrown as E; syncAndGet
    // throws a RuntimeException carrying it as the cause.
    assertInstanceOf(SQLException.class, assertThrows(RuntimeException.class, other::syncAndGet).getCause());

    // UncheckedPromise takes no exception class, and cause() still reports the checked failure as
    // an SQLException.
    UncheckedPromise<String> any = new UncheckedPromise<>();
    any.setFailure(new SQLException("sql"));
    assertInstanceOf(SQLException.class, any.cause());
  }

  @Test
  void aggregatorSucceedsWhenAllSucceedAndFailsWithTheFirstFailure() throws Exception
  {
    Promise<Void, IOException> a = new Promise<>(IOException.class);
    Promise<Void, IOException> b = new Promise<>(IOException.class);
    Future<Void, IOException> all = new FutureAggregator<>(IOException.class, a, b).future();
    a.setSuccess(null);
    // With one of the two inputs still pending, the aggregate is not done; it completes only after
    // b completes as well.
    assertFalse(all.isDone());
    b.setSuccess(null);
    assertTrue(all.isSuccess());
    // With no inputs at all, the aggregate future is already successful as soon as it is built.
    assertTrue(new FutureAggregator<Void, IOException>(IOException.class).future().isSuccess());

    Promise<Void, IOException> c = new Promise<>(IOException.class);
    Promise<Void, IOException> d = new Promise<>(IOException.class);
    Promise<Void, IOException> e = new Promise<>(IOException.class);
    Future<Void, IOException> failing = new FutureAggregator<>(IOException.class, c, d, e).future();
    c.setFailure(new IOException("first"));
    d.setFailure(new IOException("second"));
    e.setSuccess(null);
    // The reported failure is "first", from c; d's later failure and e's success do not replace
    // it.
    assertEquals("first", assertThrows(IOException.class, failing::syncAndGet).getMessage());

    Promise<Void, IOException> f = new Promise<>(IOException.class);
    Future<Void, IOException> unchecked = new FutureAggregator<>(IOException.class, f).future();
    f.setFailure(new IllegalStateException("state"));
    // An unchecked failure of an input also completes the aggregate, and syncAndGet rethrows that
    // same exception unwrapped.
    assertTrue(unchecked.isDone());
    assertEquals("state", assertThrows(IllegalStateException.class, unchecked::syncAndGet).getMessage());
  }

  @Test
  void listenersForwardOutcomes() throws Exception
  {
    Promise<Integer, IOException> source = new Promise<>(IOException.class);
    Promise<Integer, IOException> copy = new Promise<>(IOException.class);
    // SimpleFutureListener completes copy with whatever source ends with, either the value or the
    // failure.
    source.addListener(new SimpleFutureListener<>(copy));
    source.setSuccess(7);
    assertEquals(7, copy.syncAndGet());

    Promise<Integer, IOException> failed = new Promise<>(IOException.class);
    Promise<Integer, IOException> failedCopy = new Promise<>(IOException.class);
    failed.addListener(new SimpleFutureListener<>(failedCopy));
    failed.setFailure(new IOException("x"));
    assertThrows(IOException.class, failedCopy::syncAndGet);

    Promise<String, IOException> target = new Promise<>(IOException.class);
    Promise<Integer, IOException> ok = new Promise<>(IOException.class);
    // Built with only a target, FutureFailureListener completes that target with a null success
    // when the watched promise succeeds.
    ok.addListener(new FutureFailureListener<String, Integer, IOException>(target));
    ok.setSuccess(1);
    assertTrue(target.isSuccess());
    assertNull(target.syncAndGet());

    Promise<String, IOException> handled = new Promise<>(IOException.class);
    Promise<Integer, IOException> value = new Promise<>(IOException.class);
    // Given a handler, the listener hands it the target and the success value, and the handler
    // decides how the target completes: 2 becomes "got 2".
    value.addListener(new FutureFailureListener<String, Integer, IOException>(handled, (p, v) -> p.setSuccess("got " + v)));
    value.setSuccess(2);
    assertEquals("got 2", handled.syncAndGet());

    // A failure after the target is done is dropped instead of failing it twice.
    Promise<String, IOException> done = new Promise<>(IOException.class);
    done.setSuccess("done");
    Promise<Integer, IOException> late = new Promise<>(IOException.class);
    late.addListener(new FutureFailureListener<String, Integer, IOException>(done));
    late.setFailure(new IOException("late"));
    assertEquals("done", done.syncAndGet());

    // A failure that is not of type E is forwarded too, instead of leaving the target pending.
    Promise<Integer, IOException> broken = new Promise<>(IOException.class);
    Promise<Integer, IOException> brokenCopy = new Promise<>(IOException.class);
    Promise<String, IOException> brokenTarget = new Promise<>(IOException.class);
    broken.addListener(new SimpleFutureListener<>(brokenCopy));
    broken.addListener(new FutureFailureListener<String, Integer, IOException>(brokenTarget));
    broken.setFailure(new IllegalStateException("state"));
    // Both listeners on one promise run for the same unchecked failure, and each of their targets
    // ends done.
    assertTrue(brokenCopy.isDone() && brokenTarget.isDone());
    assertThrows(IllegalStateException.class, brokenTarget::syncAndGet);
  }
}
