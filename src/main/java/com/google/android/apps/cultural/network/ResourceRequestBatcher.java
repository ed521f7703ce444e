/*
 * Drains a NetworkRequestQueue into batched server calls and routes each batch's result back to
 * the individual queued requests. When the first item becomes pending, the queue listener starts a
 * NetworkTask on the shared executor. Each task pulls up to the preferred batch size of items,
 * wraps them as MobileRequests, and passes them to the NetworkController along with one
 * SettableFuture per request. A per-request callback turns each settled future into a value, an
 * error or a requeue. A per-batch callback settles the futures the controller left unset and
 * schedules another task while the queue still holds work.
 */
package com.google.android.apps.cultural.network;

import android.util.Log;

import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.content.sourcer.NetworkRequestQueue;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protos.micro.cultural;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Takes resource requests from a {@link NetworkRequestQueue} and sends them to the server in
 * batches.
 */
public class ResourceRequestBatcher implements NetworkRequestQueue.QueueListenerCallback {
    private final static String TAG = "ci.ResourceRequestBatcher";
    private static final boolean DEBUG = false;

    /**
     * Wraps the queued item's request body in a fresh MobileRequest envelope, so each batched
     * entry becomes its own NetworkRequest.
     */
    static final Function<NetworkRequestQueue.NetworkResponseFuture,
            NetworkRequest> NETWORK_RESPONSE_FUTURE_TO_NETWORK_REQUEST_FUNCTION =
            new Function<NetworkRequestQueue.NetworkResponseFuture, NetworkRequest>() {
                @Override
                public NetworkRequest apply(NetworkRequestQueue.NetworkResponseFuture input) {
                    cultural.mobile.MobileRequest request = new cultural.mobile.MobileRequest();
                    request.setBody(input.getRequest());
                    return new NetworkRequest(request);
                }
            };

    /**
     * A map of the expected response codes and their error status.
     */
    private static final Map<Integer, Boolean> RESPONSE_CODE_TO_ERROR_MAP =
            new ImmutableMap.Builder<Integer, Boolean>()
                    .put(6, false)
                    .put(2, true)
                    .put(4, false)
                    .put(1, false)
                    .put(3, false)
                    .put(0, false)
                    .put(5, false)
                    .build();

    /**
     * A guava function that given a response code (the key in {@link #RESPONSE_CODE_TO_ERROR_MAP}
     * )
     * will return whether or not that response code is an error or not. Default is to treat
     * everything as an error.
     */
    private static final Function<Integer, Boolean> RESPONSE_CODE_IS_ERROR_FUNCTION =
            Functions.forMap(RESPONSE_CODE_TO_ERROR_MAP, true);

    /**
     * One executor serves both the NetworkTasks and every completion callback, which is what lets
     * them all pass the network-pool-thread check.
     */
    private final ListeningExecutorService executor;
    private final NetworkController networkController;
    private final NetworkRequestQueue queue;
    private final CorePreferences corePreferences;

    ResourceRequestBatcher(
            ListeningExecutorService executor,
            NetworkController networkController,
            NetworkRequestQueue queue,
            CorePreferences corePreferences) {
        this.executor = executor;
        this.networkController = networkController;
        this.queue = queue;
        this.corePreferences = corePreferences;
    }

    /**
     * Prefer this over the constructor: only this factory registers the batcher as a queue
     * listener, and without that no task is ever started.
     */
    public static ResourceRequestBatcher create(
            ListeningExecutorService executor,
            NetworkController networkController,
            NetworkRequestQueue queue,
            CorePreferences corePreferences) {
        ResourceRequestBatcher batcher = new ResourceRequestBatcher(
                executor, networkController, queue, corePreferences);
        queue.addQueueListener(batcher);
        return batcher;
    }

    /**
     * Gets up to {@code batchSize} requests from the queue to batch.
     *
     * @return A list of Requests to Batch {@code <= batchSize}
     */
    static List<NetworkRequestQueue.NetworkResponseFuture> getRequestsForNextBatch(
            NetworkRequestQueue queue, int batchSize) {
        // Must run on the network pool thread, the same thread NetworkTask.call and the callbacks
        // assert, so queue draining is not mixed with other threads.
        SharedExtraPreconditions.checkNetworkPoolThread();

        List<NetworkRequestQueue.NetworkResponseFuture> requestsToBatch =
                new ArrayList<>();
        // A batchSize of zero or less yields an empty list; for example, with batchSize 5 and
        // three pending items the loop stops at the fourth pull and returns 3.
        for (int i = 0; i < batchSize; ++i) {
            NetworkRequestQueue.NetworkResponseFuture itemToLoad = queue.getNextItemToLoad();
            // A null from the queue means nothing is ready to load, so the batch is cut short
            // rather than padded.
            if (itemToLoad == null) {
                break;
            }

            requestsToBatch.add(itemToLoad);
        }
        return requestsToBatch;
    }

    @Override
    public void itemAdded(NetworkRequestQueue.NetworkResponseFuture newElement) {
        // Only starts a task when the pending count is exactly one, so a burst of additions starts
        // a single task; later items are picked up by the tasks that call() and the batch callback
        // resubmit.
        if (queue.pendingSize() == 1) {
            executor.submit(new NetworkTask(networkController, queue, corePreferences, executor));
        }
    }

    /**
     * Completion callback for batches of requests.
     */
    static class BatchRequestCompletionCallback implements FutureCallback<NetworkResponse> {
        /**
         * Holds the same per-request futures handed to the controller; each one already has a
         * SingleRequestCompletionCallback attached, so settling it here drives that request's
         * outcome.
         */
        private final Collection<SettableFuture<NetworkResponse>> networkResponses;
        private final NetworkTask parentTask;
        private final NetworkRequestQueue queue;
        private final ListeningExecutorService executor;

        BatchRequestCompletionCallback(
                Collection<SettableFuture<NetworkResponse>> networkResponses,
                NetworkTask parentTask, NetworkRequestQueue queue,
                ListeningExecutorService executor) {
            this.networkResponses = networkResponses;
            this.parentTask = parentTask;
            this.queue = queue;
            this.executor = executor;
        }

        @Override
        public void onFailure(Throwable t) {
            // Failing the whole batch fails every request the controller did not settle, then
            // keeps draining the queue so later items are not stranded.
            SharedExtraPreconditions.checkNetworkPoolThread();

            propagateErrorOnBatchFailure(networkResponses, t);
            maybeResubmitTask();
        }

        @Override
        public void onSuccess(NetworkResponse response) {
            SharedExtraPreconditions.checkNetworkPoolThread();

            // An obsolete app version fails every unsettled request and, unlike the other
            // branches, schedules no further task, so queue draining stops here.
            if (response.isAppVersionObsolete()) {
                Log.w(TAG, "Propagating exception from app obsolete to batch", response.exception);
                propagateErrorOnBatchFailure(networkResponses, response.exception);
            } else {
                if (response.isSuccess()) {
                    // Responses not completed by the batch are marked as partial content (206).
                    for (SettableFuture<NetworkResponse> futureResponse :
                            Iterables.filter(
                                    networkResponses,
                                    Predicates.not(MobileServiceResponses.IS_FUTURE_DONE))) {
                        // A success that left some futures unset is reported to them as ERROR with
                        // status 206; SingleRequestCompletionCallback treats 206 as a signal to
                        // requeue that request rather than fail it.
                        futureResponse.set(new NetworkResponse(
                                NetworkResponse.NetworkResponseStatus.ERROR,
                                206));
                    }
                } else {
                    // A non-success batch hands its exception or HTTP status to every unsettled
                    // request, choosing the cause as described in the three-argument overload.
                    propagateErrorOnBatchFailure(
                            networkResponses, response.exception, response.httpStatusCode);
                }

                // Runs after the futures are settled, so requeued items are already back in the
                // queue when its emptiness is checked.
                maybeResubmitTask();
            }
        }

        private void propagateErrorOnBatchFailure(
                Iterable<SettableFuture<NetworkResponse>> futureResponses,
                Throwable exceptionOrNull, int httpStatusCode) {
            // Picks the cause in order: the response's own exception, then a nonzero HTTP status
            // (for example 500 gives "Connection error: 500"), else a generic runtime error.
            if (exceptionOrNull != null) {
                propagateErrorOnBatchFailure(futureResponses, exceptionOrNull);
            } else if (httpStatusCode != 0) {
                propagateErrorOnBatchFailure(futureResponses,
                        new NetworkException(
                                new StringBuilder(29).append("Connection error: ").append(httpStatusCode)
                                        .toString()));
            } else {
                propagateErrorOnBatchFailure(futureResponses,
                        new RuntimeException("Unknown execution error"));
            }
        }

        private void propagateErrorOnBatchFailure(
                Iterable<SettableFuture<NetworkResponse>> futureResponses, Throwable exception) {
            // A null exception is rejected up front, so callers must resolve one first, as the
            // three-argument overload does.
            Preconditions.checkNotNull(exception);
            // Futures the controller already completed keep their own result; only the
            // still-pending ones get this exception.
            for (SettableFuture<NetworkResponse> futureResponse :
                    Iterables.filter(
                            futureResponses, Predicates.not(MobileServiceResponses.IS_FUTURE_DONE))) {
                futureResponse.setException(exception);
            }
        }

        private void maybeResubmitTask() {
            // Resubmits a copy of the finished task with the same collaborators whenever items
            // remain, keeping the queue draining after each batch completes.
            if (!queue.isEmpty()) {
                executor.submit(new NetworkTask(parentTask));
            }
        }
    }

    /**
     * Completion Callback for a single request.
     */
    static class SingleRequestCompletionCallback implements FutureCallback<NetworkResponse> {
        private final NetworkRequestQueue.NetworkResponseFuture future;

        public SingleRequestCompletionCallback(NetworkRequestQueue.NetworkResponseFuture future) {
            this.future = future;
        }

        @Override
        public void onFailure(Throwable throwable) {
            SharedExtraPreconditions.checkNetworkPoolThread();

            Log.w(TAG, "Error obtaining resource from batch " +
                    "(it is likely this exception will be duplicated with more info).",
                    throwable);
            // The batch-level failure reaches here as well, so the queued request fails with the
            // same cause.
            future.setException(throwable);
        }

        @Override
        public void onSuccess(NetworkResponse httpResponse) {
            SharedExtraPreconditions.checkNetworkPoolThread();

            if (httpResponse.isAppVersionObsolete()) {
                // An obsolete app version fails this request with the response's exception and
                // does not requeue it.
                future.setException(httpResponse.exception);
            } else if (httpResponse.isSuccess()) {
                cultural.mobile.MobileResponse.ResponseBody response =
                        httpResponse.response.getBody();
                int numResponses = MobileServiceResponses.getResponseBodyCount(response);

                // Each request was sent as a single body, so any count other than one cannot be
                // matched back to this request and is failed as an IOException.
                if (numResponses != 1) {
                    future.setException(
                            new IOException("Expected 1 response. Obtained: " + numResponses));
                } else {
                    int responseCode = MobileServiceResponses.getResponseBodySuccess(response);

                    // Response code 3 puts the request back on its own queue for a later batch
                    // instead of completing it.
                    if (responseCode == 3) {
                        future.getQueue().requeue(future);
                    } else if (RESPONSE_CODE_IS_ERROR_FUNCTION.apply(responseCode)) {
                        String message =
                                String.format("Request failed on server with response code: %d",
                                        responseCode);
                        future.setException(new RuntimeException(message));
                    } else {
                        // The queued request receives the serialized response body as bytes.
                        future.set(response.toByteArray());
                    }
                }
            } else if (httpResponse.httpStatusCode == 206) {
                // Status 206 is set by BatchRequestCompletionCallback on requests the batch never
                // answered, so they are requeued and retried in a later batch.
                future.getQueue().requeue(future);
            }
        }
    }

    /**
     * Manages taking items from the queue and batching them up.
     */
    static class NetworkTask implements Callable<Void> {
        private final NetworkController networkController;
        private final NetworkRequestQueue queue;
        private final CorePreferences corePreferences;
        private final ListeningExecutorService networkPoolExecutor;

        public NetworkTask(
                NetworkController networkController, NetworkRequestQueue queue,
                CorePreferences corePreferences, ListeningExecutorService networkPoolExecutor) {
            this.networkController = networkController;
            this.queue = queue;
            this.corePreferences = corePreferences;
            this.networkPoolExecutor = networkPoolExecutor;
        }

        /**
         * Creates a new task that is based off of another
         *
         * @param networkTask The task to base the new task off of.
         */
        public NetworkTask(NetworkTask networkTask) {
            this(networkTask.networkController, networkTask.queue, networkTask.corePreferences,
                    networkTask.networkPoolExecutor);
        }

        @Override
        public Void call() throws Exception {
            SharedExtraPreconditions.checkNetworkPoolThread();

            // The queue may have been drained by another task after this one was submitted, so an
            // empty queue makes the call a no-op.
            if (!queue.isEmpty()) {
                // The batch size is read on each call, so a changed preference takes effect with
                // the next batch.
                int currentPrefetchBatchSize = corePreferences.getNetworkResourceBatchSize();
                List<NetworkRequestQueue.NetworkResponseFuture> requestsToBatch =
                        getRequestsForNextBatch(queue, currentPrefetchBatchSize);

                if (!requestsToBatch.isEmpty()) {
                    // Lists.transform returns a lazy view, so each MobileRequest is built when the
                    // controller reads the list; the order matches requestsToBatch and
                    // networkResponses index for index.
                    List<NetworkRequest> networkRequests =
                            Lists.transform(
                                    requestsToBatch, NETWORK_RESPONSE_FUTURE_TO_NETWORK_REQUEST_FUNCTION);

                    ImmutableList.Builder<SettableFuture<NetworkResponse>> batchedResponsesBuilder =
                            ImmutableList.builder();
                    for (NetworkRequestQueue.NetworkResponseFuture networkResponseFuture :
                            requestsToBatch) {
                        // One future per request, in the same order, gives the controller a slot
                        // in which to settle each request's response individually.
                        SettableFuture<NetworkResponse> future = SettableFuture.create();
                        Futures.addCallback(
                                future, new SingleRequestCompletionCallback(networkResponseFuture),
                                networkPoolExecutor);
                        batchedResponsesBuilder.add(future);
                    }
                    List<SettableFuture<NetworkResponse>> networkResponses =
                            batchedResponsesBuilder.build();

                    // Only the batch-level outcome comes back here; per-request results arrive
                    // through the futures passed alongside.
                    ListenableFuture<NetworkResponse> batchResponse =
                            networkController.sendRequests(networkRequests, networkResponses);

                    // The batch callback receives this task so that it can resubmit a copy once
                    // the batch completes.
                    Futures.addCallback(
                            batchResponse,
                            new BatchRequestCompletionCallback(
                                    networkResponses, this, queue, networkPoolExecutor),
                            networkPoolExecutor);

                    // If items are still pending after this batch is taken, another task is
                    // started at once, so several batches can be in flight before this one
                    // returns.
                    if (queue.pendingSize() > 0) {
                        networkPoolExecutor.submit(new NetworkTask(this));
                    }
                }
            }
            // Callable<Void> requires a return value, and null is the only one possible.
            return null;
        }
    }
}
