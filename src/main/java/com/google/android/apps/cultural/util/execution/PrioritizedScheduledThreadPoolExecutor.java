/*
 * Runs tasks on a scheduled thread pool whose queue orders them through
 * TaskWithPriority.compareTo, so tasks that are due run by priority and then in submission order.
 * Each entry point either wraps the task in a TaskWithPriority with defaultPriority before handing
 * it to the pool, or lets decorateTask wrap it as the pool queues it. decorateTask also gives the
 * wrapper the pool's own scheduled future, from which the wrapper reads its delay and periodicity.
 * The pool returns the decorated wrapper, which is why the casts to the Listenable future types
 * hold.
 */
package com.google.android.apps.cultural.util.execution;

import com.google.android.apps.cultural.util.execution.Prioritized.Priority;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ScheduledThreadPoolExecutor} that wraps its tasks in {@link TaskWithPriority} so they
 * are ordered by their {@link Priority} and sequence number.
 */
public class PrioritizedScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor
    implements ListeningScheduledExecutorService {
  private final Priority defaultPriority;

  public PrioritizedScheduledThreadPoolExecutor(
      int corePoolSize, ThreadFactory threadFactory, Priority defaultPriority) {
    super(corePoolSize, threadFactory);
    this.defaultPriority = defaultPriority;
  }

  /**
   * Used for plain Runnables, such as those from scheduleAtFixedRate. Executors.callable hides any
   * existing wrapper, so a new TaskWithPriority at defaultPriority is always built here.
   */
  @Override
  protected <T> RunnableScheduledFuture<T> decorateTask(
      Runnable runnable, RunnableScheduledFuture<T> task) {
    final TaskWithPriority<T> decoratedTask =
        TaskWithPriority.create(Executors.<T>callable(runnable, null), defaultPriority);
    decoratedTask.setScheduledFuture(task);
    return decoratedTask;
  }

  /**
   * A TaskWithPriority passed in as a Callable comes back unchanged from create, so it keeps its
   * own priority and only gets the scheduled future attached.
   */
  @Override
  protected <T> RunnableScheduledFuture<T> decorateTask(
      Callable<T> callable, RunnableScheduledFuture<T> task) {
    final TaskWithPriority<T> decoratedTask = TaskWithPriority.create(callable, defaultPriority);
    decoratedTask.setScheduledFuture(task);
    return decoratedTask;
  }

  @Override
  public ListenableFuture<?> submit(Runnable task) {
    return (ListenableFuture<?>) super.submit(
        (Runnable) TaskWithPriority.create(task, defaultPriority));
  }

  /**
   * Callers must use submit(Runnable) or submit(Callable), because passing a result value is
   * rejected outright.
   */
  @Override
  public <T> ListenableFuture<T> submit(Runnable task, T result) {
    throw new UnsupportedOperationException("We don't support passing a task with an expected result.");
  }

  @Override
  public <T> ListenableFuture<T> submit(Callable<T> task) {
    return (ListenableFuture<T>) super.submit(
        (Callable<T>) TaskWithPriority.<T>create(task, defaultPriority));
  }

  /**
   * The cast sends the wrapper through the Callable overload of schedule, so decorateTask keeps it
   * rather than wrapping it a second time.
   */
  @Override
  public ListenableScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    return (ListenableScheduledFuture<?>) super.schedule(
        (Callable<?>) TaskWithPriority.create(command, defaultPriority), delay, unit);
  }

  @Override
  public <T> ListenableScheduledFuture<T> schedule(
      Callable<T> callable, long delay, TimeUnit unit) {
    return (ListenableScheduledFuture<T>) super.schedule((Callable<T>) TaskWithPriority.create(callable, defaultPriority), delay, unit);
  }

  /**
   * The command goes to the pool unwrapped. decorateTask(Runnable, ...) then gives it
   * defaultPriority and attaches the periodic future that drives its repeats.
   */
  @Override public ListenableScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit) {
    return (ListenableScheduledFuture<?>) super.scheduleAtFixedRate(
        command, initialDelay, period, unit);
  }

  @Override public ListenableScheduledFuture<?> scheduleWithFixedDelay(
      Runnable command, long initialDelay, long delay, TimeUnit unit) {
    return (ListenableScheduledFuture<?>) super.scheduleWithFixedDelay(
        command, initialDelay, delay, unit);
  }
}
