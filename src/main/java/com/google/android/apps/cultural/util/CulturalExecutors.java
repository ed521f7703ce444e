/*
 * Builds the app's executors, each a Guava listening decorator over a JDK scheduled pool whose
 * threads come from createThreadFactory. Every factory names its threads after one of the static
 * thread groups. It also runs each thread's work inside a wrapper that logs any escaping Throwable
 * instead of letting it propagate. Most pools have a single thread, so their tasks run one at a
 * time; the background UI pool has five threads and the network pool takes its size from the
 * caller. When the CorePreferences flag for UI-friendly scheduling is set, the provider pool and
 * createExecutorWithPriority switch to the prioritized executor types.
 */
package com.google.android.apps.cultural.util;

import android.util.Log;

import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.android.apps.cultural.util.execution.PrioritizedExecutorServiceAdapter;
import com.google.android.apps.cultural.util.execution.PrioritizedScheduledThreadPoolExecutor;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/** Factory class for creating executors. */
public class CulturalExecutors {

    /**
     * Log tag used by the throwable-logging wrapper in createBackingThreadFactory.
     */
    private static final String TAG = "ci.CulturalExecutors";

    /** Thread groups whose names are used to name the executor threads. */
    public static final ThreadGroup BACKGROUND_UI_THREAD_GROUP =
            new ThreadGroup("ci.ui.bg");
    public static final ThreadGroup PROVIDER_THREAD_GROUP =
            new ThreadGroup("ci.rp");
    public static final ThreadGroup CRYPTO_THREAD_GROUP =
            new ThreadGroup("ci.cry");
    public static final ThreadGroup NETWORK_THREAD_GROUP =
            new ThreadGroup("ci.net");
    public static final ThreadGroup RENDERER_THREAD_GROUP =
            new ThreadGroup("ci.render");
    public static final ThreadGroup NETWORK_SCHEDULER_THREAD_GROUP =
            new ThreadGroup("ci.net.s");
    public static final ThreadGroup AUDIO_THREAD_GROUP =
            new ThreadGroup("ci.audio");
    public static final ThreadGroup BLE_THREAD_GROUP =
            new ThreadGroup("ci.ble");


    /**
     * Core thread count of the background UI pool; a scheduled pool keeps this many threads and
     * does not grow beyond it.
     */
    private static final int UI_BACKGROUND_POOL_THREAD = 5;

    /**
     * Returns the given executor unchanged when the UI-friendly scheduling preference is off. Only
     * when it is on is the executor wrapped in a PrioritizedExecutorServiceAdapter tagged with the
     * given priority, so callers get the same interface either way.
     */
    public static ListeningScheduledExecutorService createExecutorWithPriority(
            ListeningScheduledExecutorService executor, Prioritized.Priority priority,
            CorePreferences corePreferences) {
        return corePreferences.isCustomUiFriendlySchedulingEnabled()
                ? new PrioritizedExecutorServiceAdapter(executor, priority)
                : executor;
    }

    /** Creates executor for background ui operation. */
    public static ListeningScheduledExecutorService createBackgroundUiExecutor() {
        return MoreExecutors.listeningDecorator(
                Executors.newScheduledThreadPool(UI_BACKGROUND_POOL_THREAD,
                        createThreadFactory(BACKGROUND_UI_THREAD_GROUP)));
    }

    /** Creates executor for provider operations. */
    public static ListeningScheduledExecutorService createProviderExecutor(
            CorePreferences corePrefs) {
        ThreadFactory threadFactory = createThreadFactory(PROVIDER_THREAD_GROUP);
        ScheduledExecutorService executorService;
        // Both branches give one worker thread, so provider tasks stay serialized; with the
        // preference on, the pool is the prioritized variant created with the UI priority.
        if (corePrefs.isCustomUiFriendlySchedulingEnabled()) {
            executorService = new PrioritizedScheduledThreadPoolExecutor(1,
                    threadFactory, Prioritized.Priority.UI);
        } else {
            executorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
        }
        return MoreExecutors.listeningDecorator(executorService);
    }

    /** Creates executor for crypto operations. */
    public static ListeningScheduledExecutorService createCryptoExecutor() {
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(
                        createThreadFactory(CRYPTO_THREAD_GROUP)));
    }

    /**
     * Single-threaded scheduled pool in the network-scheduler group, kept apart from the sized
     * network pool.
     */
    public static ListeningScheduledExecutorService createNetworkSchedulerExecutor() {
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(
                createThreadFactory(NETWORK_SCHEDULER_THREAD_GROUP)));
    }

    /**
     * Creates executor for network operations.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if they are idle,
     *        unless allowCoreThreadTimeOut is set.
     */
    public static ListeningScheduledExecutorService createNetworkThreadPoolExecutor(int corePoolSize) {
        ThreadFactory threadFactory = createThreadFactory(NETWORK_THREAD_GROUP);
        // The DiscardPolicy drops a rejected task without throwing. A scheduled pool's queue is
        // unbounded, so rejection happens once the pool is shut down, and a task dropped then
        // leaves the future returned by the listening decorator incomplete.
        ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(
                corePoolSize, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        return MoreExecutors.listeningDecorator(executorService);
    }

    /** Creates executor for rendering. */
    public static ListeningScheduledExecutorService createRenderExecutor() {
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(
                createThreadFactory(RENDERER_THREAD_GROUP)));
    }

    /** Creates executor for audio operations. */
    public static ListeningScheduledExecutorService createAudioExecutor() {
        return MoreExecutors.listeningDecorator(
                Executors.newSingleThreadScheduledExecutor(
                        createThreadFactory(AUDIO_THREAD_GROUP)));
    }

    /** Creates executor for BLE operations. */
    public static ListeningExecutorService createBleExecutor() {
        // Built on a single-thread scheduled pool but returned only as a ListeningExecutorService,
        // so callers see submit and execute but not the schedule methods.
        return MoreExecutors.listeningDecorator(
                Executors.newSingleThreadScheduledExecutor(
                        createThreadFactory(BLE_THREAD_GROUP)));
    }

    /** Creates thread factory with a given group. */
    public static ThreadFactory createThreadFactory(final ThreadGroup threadGroup) {
        // Threads are named from the group name plus a counter starting at zero, e.g. group ci.net
        // gives ci.net-0, ci.net-1. Each call builds a new factory with its own counter, so two
        // executors on one group both start at -0.
        return new ThreadFactoryBuilder()
                .setNameFormat(threadGroup.getName() + "-%d")
                .setThreadFactory(CulturalExecutors.createBackingThreadFactory(threadGroup))
                .build();
    }

    private static ThreadFactory createBackingThreadFactory(final ThreadGroup threadGroup) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                // Each thread is created in the given group. The runnable it receives (for a pool,
                // the worker loop) is wrapped so a Throwable escaping it is logged with the
                // group's description rather than reaching the thread's uncaught-exception
                // handler; the thread still ends once run returns.
                return new Thread(threadGroup, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } catch (Throwable t) {
                            // Report the exception, but don't crash the thread
                            Log.e(TAG, threadGroup.toString(), t);
                        }
                    }
                });
            }
        };
    }

}
