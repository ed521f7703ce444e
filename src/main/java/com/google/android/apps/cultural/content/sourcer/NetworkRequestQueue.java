/*
 * Holds network requests, merged by their parsed request body, and gives them to loaders in
 * priority order. offer parses an entry's bytes, then returns the existing future for an identical
 * request or creates one, and notifies listeners. getNextItemToLoad gives out the best NEW future
 * and marks it LOADING. The first of set, setException or cancel completes a future on its
 * executor and removes the request from the queue. The map, the ordered set and the pending count
 * change only inside synchronized methods.
 */
package com.google.android.apps.cultural.content.sourcer;

import android.util.Log;

import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.android.apps.cultural.util.execution.Prioritized.Priority;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.MobileRequest.RequestBody;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/** A queue that maintains the network request. */
public class NetworkRequestQueue {


  /** State of the queue element. */
  public static enum QueueElementLoadingState { NEW, LOADING }

  /** The future provided by the queue item. */
  public static class NetworkResponseFuture
      extends ForwardingListenableFuture.SimpleForwardingListenableFuture<byte[]> {
    private static final String INNER_TAG = TAG + ".ResponseFuture";
    private final NetworkRequestQueue queue;
    private final RequestBody request;

    private final int id;
    /**
     * Volatile because offer can swap it under the queue's lock while completion reads it on
     * another thread.
     */
    private volatile ListeningExecutorService provider;
    // Ensures that only one caller of set, setException or cancel succeeds.
    private final AtomicBoolean isDone = new AtomicBoolean(false);

    /**
     * The ordered set sorts by this value, so offer changes it only while the future is out of the
     * set.
     */
    private volatile Prioritized.Priority priority;
    private volatile QueueElementLoadingState state = QueueElementLoadingState.NEW;

    public NetworkResponseFuture(NetworkRequestQueue queue, ListeningExecutorService provider,
        RequestBody request, int id, Priority priority) {
      super(SettableFuture.<byte[]>create());
      this.queue = Preconditions.checkNotNull(queue);
      this.provider = Preconditions.checkNotNull(provider);
      this.request = request;
      this.id = id;
      this.priority = Preconditions.checkNotNull(priority);
    }

    /**
     * Used when request bytes can't be parsed. isDone starts true, so set, setException and cancel
     * return false and never touch the null queue or provider.
     */
    public NetworkResponseFuture(Throwable t, int id) {
      super(Futures.<byte[]>immediateFailedFuture(t));
      // Already failed and done, so it is never tied to a queue or provider.
      queue = null;
      provider = null;
      request = null;

      this.id = id;
      this.priority = Priority.UI;
      isDone.set(true);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // Fails the future with a CancellationException through the same once-only path, which also
      // removes the request from the queue.
      return setException(new CancellationException());
    }

    public boolean setException(final Throwable t) {
      Log.w(INNER_TAG, "#setException", t);
      return executeOnceIfNotDone(new Runnable() {
        @Override
        public void run() {
          queue.remove(NetworkResponseFuture.this.getRequest());
          ((SettableFuture<byte[]>) delegate()).setException(t);
        }
      });
    }

    public boolean set(final byte[] bytes) {
      return executeOnceIfNotDone(new Runnable() {
        @Override
        public void run() {
          queue.remove(NetworkResponseFuture.this.getRequest());
          ((SettableFuture<byte[]>) delegate()).set(bytes);
        }
      });
    }

    /**
     * Only the first caller wins the compare-and-set. Its work runs later on the provider, so the
     * return value reports only who won, not that completion has happened.
     */
    private boolean executeOnceIfNotDone(Runnable r) {
      if (isDone.compareAndSet(false, true)) {
        this.provider.submit(r);
        return true;
      } else {
        return false;
      }
    }

    public NetworkRequestQueue getQueue() {
      return queue;
    }
    public ListeningExecutorService getProvider() {
      return provider;
    }
    public int getId() {
      return id;
    }
    public RequestBody getRequest() {
      return request;
    }
    public void setUiPriorityAndProvider(ListeningExecutorService provider,
        Prioritized.Priority priority) {
      this.provider = provider;
      this.priority = priority;
    }
    public Priority getPriority() {
      return priority;
    }

    public QueueElementLoadingState getState() {
      return state;
    }

  }
  /** Orders by descending priority, then by ascending id. */
  static class NetworkFuturePriorityComparator implements Comparator<NetworkResponseFuture> {
    @Override
    public int compare(NetworkResponseFuture lhs, NetworkResponseFuture rhs) {
      // Priorities are compared with the arguments swapped so they sort descending. Ids grow with
      // each offer, so equal priorities are served first come, first served. The unique id also
      // keeps a TreeSet from treating two distinct futures as duplicates.
      return ComparisonChain.start().compare(rhs.getPriority(), lhs.getPriority())
          .compare(lhs.getId(), rhs.getId()).result();
    }
  }
  private static final String TAG = "ci.NetworkRequestQueue";
  private static final boolean DEBUG = false;

  /**
   * Maps each request body to its single future; an entry leaves the map when its future
   * completes.
   */
  private HashMap<RequestBody, NetworkResponseFuture> map = Maps.newHashMap();
  private TreeSet<NetworkResponseFuture> requestQueue = new TreeSet<>(
      new NetworkFuturePriorityComparator());
  /**
   * Next id; grows on every new or unparseable offer.
   */
  private int maxId = 0;
  /**
   * Counts NEW futures only; LOADING futures stay in the map and set but not here.
   */
  private int pendingTasks = 0;

  /** Listener when an item has been added to the queue. */
  public static interface QueueListenerCallback {
    void itemAdded(NetworkResponseFuture queueFuture);
  }

  private Set<QueueListenerCallback> listenerSet = new HashSet<>();

  public synchronized void addQueueListener(QueueListenerCallback listener) {
    listenerSet.add(listener);
  }

  public synchronized boolean removeQueueListener(QueueListenerCallback listener) {
    return listenerSet.remove(listener);
  }

  /**
   * Called only from offer, so listeners run while the queue's lock is held.
   */
  private void notifyListenersItemAdded(NetworkResponseFuture newElement) {
    for (QueueListenerCallback listener: listenerSet) {
      listener.itemAdded(newElement);
    }
  }

  public synchronized NetworkResponseFuture offer(SourceEntry entry,
      ListeningExecutorService provider, Priority priority) {
    RequestBody request = new RequestBody();
    NetworkResponseFuture networkResponseFuture;
    try {
      request.mergeFrom(entry.bytes);
    } catch (InvalidProtocolBufferMicroException e) {
      // Unparseable bytes give an already-failed future that is never queued and triggers no
      // listener.
      return new NetworkResponseFuture(e, maxId++);
    }
    // Re-add an existing request, raising its priority for UI or FOREGROUND callers.
    networkResponseFuture = map.get(request);
    if (networkResponseFuture != null) {
      // Taken out before its priority can change and re-added below, so the ordered set stays
      // sorted; priorities other than UI and FOREGROUND leave priority and provider unchanged.
      requestQueue.remove(networkResponseFuture);
      if (priority == Priority.UI || priority == Priority.FOREGROUND) {
        networkResponseFuture.setUiPriorityAndProvider(provider, priority);
      }
    } else {
      networkResponseFuture =
          new NetworkResponseFuture(NetworkRequestQueue.this, provider, request, maxId++, priority);
      pendingTasks++;
      map.put(request, networkResponseFuture);
    }
    // A repeat offer notifies listeners again, while pendingTasks counts the request only once.
    requestQueue.add(networkResponseFuture);
    notifyListenersItemAdded(networkResponseFuture);
    return networkResponseFuture;
  }

  /** Re-adds the request back to the queue. */
  public synchronized void requeue(NetworkResponseFuture future) {
    // Reverses getNextItemToLoad's marking so the future can be given out again, and re-registers
    // it in the map so completion still removes it.
    future.state = QueueElementLoadingState.NEW;
    pendingTasks++;
    map.put(future.getRequest(), future);
    requestQueue.add(future);
  }

  public synchronized NetworkResponseFuture remove(RequestBody request) {
    NetworkResponseFuture futureQueue = map.remove(request);
    if (futureQueue != null) {
      // Only NEW futures still count as pending; LOADING ones were subtracted when given out.
      if (futureQueue.getState() == QueueElementLoadingState.NEW) {
        pendingTasks--;
      }
      requestQueue.remove(futureQueue);
    }
    return futureQueue;
  }

  public synchronized boolean isEmpty() {
    return requestQueue.isEmpty();
  }

  /**
   * Counts queued futures in both states, unlike pendingSize.
   */
  public synchronized int size() {
    return requestQueue.size();
  }
  public synchronized int pendingSize() {
    return pendingTasks;
  }

  public synchronized NetworkResponseFuture getNextItemToLoad() {
    SharedExtraPreconditions.checkNetworkPoolThread();
    // Returns at once when every queued future is already loading.
    if (pendingTasks == 0) {
      return null;
    }

    // Iterates in comparator order, so the first NEW future is the best one; e.g. two NEW futures
    // of equal priority with ids 3 and 7 give 3.
    for (Iterator<NetworkResponseFuture> it = requestQueue.iterator(); it.hasNext();) {
      NetworkResponseFuture queueFuture = it.next();
      if (queueFuture.getState() == QueueElementLoadingState.NEW) {
        queueFuture.state = QueueElementLoadingState.LOADING;
        pendingTasks--;
        return queueFuture;
      }
    }
    return null;
  }

}
