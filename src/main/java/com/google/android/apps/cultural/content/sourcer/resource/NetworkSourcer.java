/*
 * Fetches resource bytes for SourceEntry keys by handing each entry to a shared
 * NetworkRequestQueue, together with the provider executor and a priority. The entry's own
 * priority wins when it is set; otherwise the sourcer's required default applies. The two-argument
 * get also turns the raw bytes into a typed message through a ProtoFunction, and reports every
 * outcome through a separate SettableFuture.
 */
package com.google.android.apps.cultural.content.sourcer.resource;

import android.util.Log;

import com.google.android.apps.cultural.content.provider.ResourceProvider;
import com.google.android.apps.cultural.content.sourcer.NetworkRequestQueue;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.Sourcer;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;

import java.io.IOException;

/**
 * Sourcer to fetch data from the network.
 *
 * <p>All implementation details left to the {@link NetworkRequestQueue}.
 */
public class NetworkSourcer implements Sourcer {
  private static final String TAG = "ci.NetworkSourcer";

  private final NetworkRequestQueue queue;
  private final ListeningExecutorService providerExecutor;
  private final Prioritized.Priority defaultPriority;

  public NetworkSourcer(
      NetworkRequestQueue queue,
      ListeningExecutorService providerExecutor,
      Prioritized.Priority priority) {
    this.queue = queue;
    this.providerExecutor = providerExecutor;
    // Fails here at construction if priority is null, so getPriorityForSourceEntry never returns
    // null.
    this.defaultPriority = Preconditions.checkNotNull(priority);
  }

  public Prioritized.Priority getPriority() {
    return defaultPriority;
  }

  private Prioritized.Priority getPriorityForSourceEntry(SourceEntry sourceEntry) {
    // For example, an entry built with no priority argument has a null priority, so it is queued
    // at defaultPriority.
    return (sourceEntry.priority == null) ? defaultPriority : sourceEntry.priority;
  }

  @Override
  public ListenableFuture<byte[]> get(SourceEntry sourceEntry) {
    return queue.offer(sourceEntry, providerExecutor, getPriorityForSourceEntry(sourceEntry));
  }

  public <T> ListenableFuture<T> get(
      SourceEntry sourceEntry, ResourceProvider.ProtoFunction<T> protoFunction) {
    // Queuing works the same as in the one-argument get; only the handling of the result differs.
    ListenableFuture<byte[]> networkFuture =
        queue.offer(sourceEntry, providerExecutor, getPriorityForSourceEntry(sourceEntry));
    final SettableFuture<T> returnFuture = SettableFuture.create();
    Futures.addCallback(
        networkFuture,
        new FutureCallback<byte[]>() {
          @Override
          public void onFailure(Throwable t) {
            Log.w(TAG, "Error in getting network data [" + sourceEntry + "]", t);
            // Network failures are logged with the entry's description and passed on unchanged to
            // the returned future.
            returnFuture.setException(t);
          }

          @Override
          public void onSuccess(byte[] data) {
            try {
              T protoMessage = protoFunction.extract(data);
              // A null result from the extractor counts as missing data, so it becomes an
              // IOException naming the extractor's class instead of a successful null.
              if (protoMessage != null) {
                returnFuture.set(protoMessage);
              } else {
                Log.w(TAG, "Error in getting network data [" + sourceEntry + "]");
                returnFuture.setException(new IOException("No data: " + protoFunction.getClass().getName()));
              }
            } catch (InvalidProtocolBufferMicroException e) {
              // A parse error fails the returned future without logging anything.
              returnFuture.setException(e);
            }
          }
        });
    return returnFuture;
  }
}
