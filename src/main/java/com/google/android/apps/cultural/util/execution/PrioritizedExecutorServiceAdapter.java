/*
 * Wraps each task given to execute, submit or one-shot schedule in a TaskWithPriority carrying
 * this adapter's single fixed priority, then hands it to the delegate, so that several adapters
 * over one prioritizing executor can share its queue at different priorities. Periodic schedules
 * and the shutdown and termination calls go to the delegate unchanged.
 */
package com.google.android.apps.cultural.util.execution;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.List;

/**
 * Hands tasks to another executor as {@link TaskWithPriority} tasks of one priority, so that an
 * executor which orders its queue by priority runs them in their place.
 */
public class PrioritizedExecutorServiceAdapter extends AbstractExecutorService
    implements ListeningScheduledExecutorService {

  private final ListeningScheduledExecutorService delegate;
  private final Prioritized.Priority priority;

  public PrioritizedExecutorServiceAdapter(
      ListeningScheduledExecutorService delegate, Prioritized.Priority priority) {
    // Null checks here fail at construction, not when the first task runs.
    this.delegate = Preconditions.checkNotNull(delegate);
    this.priority = Preconditions.checkNotNull(priority);
  }

  @Override
  public void execute(Runnable command) {
    delegate.execute(TaskWithPriority.create(command, priority));
  }

  @Override
  public ListenableFuture<?> submit(Runnable task) {
    // The wrapper is both what the delegate runs and the future handed back, so the caller's
    // future completes when the delegate runs the task.
    TaskWithPriority<?> prioritized = TaskWithPriority.create(task, priority);
    delegate.execute(prioritized);
    return prioritized;
  }

  @Override
  public <T> ListenableFuture<T> submit(Runnable task, T result) {
    // Only the plain Runnable and Callable forms are supported, so a caller that wants a result
    // must pass a Callable.
    throw new UnsupportedOperationException("Submit a Callable instead.");
  }

  @Override
  public <T> ListenableFuture<T> submit(Callable<T> task) {
    TaskWithPriority<T> prioritized = TaskWithPriority.create(task, priority);
    delegate.execute(prioritized);
    return prioritized;
  }

  @Override
  public ListenableScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    // The cast picks the Runnable overload of the delegate's schedule, and the future returned is
    // the delegate's, not the wrapper.
    return delegate.schedule((Runnable) TaskWithPriority.create(command, priority), delay, unit);
  }

  @Override
  public <V> ListenableScheduledFuture<V> schedule(
      Callable<V> callable, long delay, TimeUnit unit) {
    // Here the cast picks the Callable overload, so the delegate's future carries the callable's
    // value.
    return delegate.schedule((Callable<V>) TaskWithPriority.create(callable, priority), delay, unit);
  }

  @Override
  public ListenableScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit) {
    // The command is passed as given, with no priority attached.
    return delegate.scheduleAtFixedRate(command, initialDelay, period, unit);
  }

  @Override
  public ListenableScheduledFuture<?> scheduleWithFixedDelay(
      Runnable command, long initialDelay, long delay, TimeUnit unit) {
    return delegate.scheduleWithFixedDelay(command, initialDelay, delay, unit);
  }

  @Override
  public void shutdown() {
    delegate.shutdown();
  }

  @Override
  public List<Runnable> shutdownNow() {
    return delegate.shutdownNow();
  }

  @Override
  public boolean isShutdown() {
    return delegate.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return delegate.isTerminated();
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return delegate.awaitTermination(timeout, unit);
  }
}
