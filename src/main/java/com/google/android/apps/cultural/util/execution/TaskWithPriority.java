/*
 * Wraps a Runnable or Callable in a ListenableFutureTask and adds a priority and a global sequence
 * number, so that a priority queue can order it. The Future methods (cancel, get and listeners)
 * delegate to the inner task. Delay and periodicity come from an optional scheduled future that
 * setScheduledFuture supplies after creation. run and call both execute the inner task, except
 * that for a periodic schedule run hands control to the scheduled future. compareTo places due
 * tasks ahead of waiting ones, then orders them by priority and sequence number.
 */
package com.google.android.apps.cultural.util.execution;

import android.util.Log;

import com.google.common.collect.ComparisonChain;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ListenableScheduledFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Comparable and ListenableFuture that can be submitted to a {@link
 * java.util.concurrent.Executor} to allow tracking its priority.
 */
public class TaskWithPriority<V>
    implements Prioritized, Sequential, ListenableFuture<V>, ListenableScheduledFuture<V>,
            Runnable, Callable<V>,
            RunnableScheduledFuture<V> {

  private static final boolean DEBUG = false;

  private static final String TAG = "ci.TaskWithPriority";

  /**
   * Shared by every instance, so sequence numbers rise in creation order across all priorities.
   * incrementAndGet keeps them unique across threads.
   */
  private static AtomicLong lastSequenceNumber = new AtomicLong();

  /**
   * An existing TaskWithPriority is returned as it is and the priority argument is ignored.
   * Wrapping a task twice therefore never changes its priority or sequence number.
   */
  public static TaskWithPriority<?> create(Runnable task, Priority priority) {
    return task instanceof TaskWithPriority<?>
        ? (TaskWithPriority<?>) task
        : new TaskWithPriority<Object>(task, priority);
  }

  public static <V> TaskWithPriority<V> create(Callable<V> task, Priority priority) {
    return task instanceof TaskWithPriority<?>
        ? (TaskWithPriority<V>) task
        : new TaskWithPriority<V>(task, priority);
  }

  /**
   * The task's priority.
   */
  private final Priority priority;

  /**
   * This is used to ensure tasks of the same priority are run in the order they were submitted.
   */
  private final long sequenceNumber = lastSequenceNumber.incrementAndGet();

  /**
   * The actual task that needs to be executed.
   */
  private final ListenableFutureTask<V> task;

  /**
   * If non null, supplies this task's delay and periodicity.
   */
  private RunnableScheduledFuture<V> scheduledFuture;

  private long startTime;

  private IllegalArgumentException exceptionForStack;

  private TaskWithPriority(ListenableFutureTask<V> task, Priority priority) {
    this.task = task;
    this.priority = priority;
  }

  private TaskWithPriority(Runnable task, Priority priority) {
    this(ListenableFutureTask.<V>create(task, null), priority);
  }

  private TaskWithPriority(Callable<V> task, Priority priority) {
    this(ListenableFutureTask.<V>create(task), priority);
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  public long getSequenceNumber() {
    return sequenceNumber;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return task.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return task.isCancelled();
  }

  @Override
  public boolean isDone() {
    return task.isDone();
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    return task.get();
  }

  @Override
  public V get(long timeout, TimeUnit unit) throws
      InterruptedException, ExecutionException, TimeoutException {
    return task.get(timeout, unit);
  }

  @Override
  public void addListener(Runnable listener, Executor executor) {
    task.addListener(listener, executor);
  }

  @Override
  public String toString() {
      String priorityString = String.valueOf(priority);
      String stackTraceString = Log.getStackTraceString(exceptionForStack);
      StringBuilder sb = new StringBuilder(76 + priorityString.length() + stackTraceString.length());
      sb.append("Task#")
              .append(sequenceNumber)
              .append(" [priority=")
              .append(priorityString)
              .append("][delay=")
              .append(getDelay(TimeUnit.NANOSECONDS))
              .append("ns")
              .append("][stackTrace=")
              .append(stackTraceString)
              .append("]");
      return sb.toString();
  }

  // Callable interface.

  @Override
  public V call() throws Exception {
    // Runs the inner task on the calling thread. get then returns its result or rethrows its
    // failure as an ExecutionException.
    task.run();
    return task.get();
  }

  // Runnable interface.

  @Override
  public void run() {
    if (isPeriodic() && !task.isCancelled()) {
      // The scheduled future runs the command and queues this task again for its next run.
      scheduledFuture.run();
    } else {
      // On this one-shot path, completing the inner future also fires the listeners added through
      // addListener.
      task.run();
    }
  }

  // RunnableScheduledFuture

  public void setScheduledFuture(RunnableScheduledFuture<V> scheduledFuture) {
    this.scheduledFuture = scheduledFuture;
  }

  @Override
  public long getDelay(TimeUnit unit) {
    // Without a scheduled future the task counts as due now, so compareTo treats it as ready.
    return scheduledFuture == null ? 0 : scheduledFuture.getDelay(unit);
  }

  @Override
  public int compareTo(Delayed other) {
    if (other == this) {
      return 0;
    }

    long thisDelay = getDelay(TimeUnit.NANOSECONDS);
    long otherDelay = other.getDelay(TimeUnit.NANOSECONDS);
    // A due task, with a delay of zero or below, always sorts before one that is still waiting,
    // whatever their priorities.
    if (thisDelay <= 0 && otherDelay > 0) {
      return -1;
    }

    if (thisDelay > 0 && otherDelay <= 0) {
      return 1;
    }

    final long thisSequenceNumber = getSequenceNumber();
    long otherSequenceNumber = 0;
    final Priority thisPriority = getPriority();
    // These are the defaults for a Delayed that is not one of ours: it counts as HIGHEST priority
    // with sequence number 0.
    Priority otherPriority = Priority.HIGHEST;

    if (other instanceof Prioritized) {
      otherPriority = ((Prioritized) other).getPriority();
    }
    if (other instanceof Sequential) {
      otherSequenceNumber = ((Sequential) other).getSequenceNumber();
    }

    // Both tasks are waiting: the shorter delay goes first, then the greater Priority in its
    // natural order, then the larger sequence number. For example, with equal delays and
    // priorities and sequences 3 and 5, compare(3, 5) = -1, so task 5 sorts first.
    if (thisDelay > 0) {
      return ComparisonChain.start()
          .compare(thisDelay, otherDelay)
          .compare(otherPriority, thisPriority)
          .compare(otherSequenceNumber, thisSequenceNumber)
          .result();
    } else {
      // Both tasks are due: the greater Priority goes first, then the smaller sequence number, so
      // tasks of equal priority run in submission order. Sequences 3 and 5 give -1 for task 3.
      return ComparisonChain.start()
          .compare(otherPriority, thisPriority)
          .compare(thisSequenceNumber, otherSequenceNumber)
          .result();
    }
  }

  @Override
  public boolean isPeriodic() {
    // A task with no scheduled future is never periodic, so run takes the one-shot path.
    return scheduledFuture == null ? false : scheduledFuture.isPeriodic();
  }
}
