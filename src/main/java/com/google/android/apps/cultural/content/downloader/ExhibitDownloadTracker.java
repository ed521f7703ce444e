package com.google.android.apps.cultural.content.downloader;

import android.util.Log;

import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;

/**
 * Tracks an exhibit download.
 */
public class ExhibitDownloadTracker {

    /**
     * An exhibit is considered complete when all its resources have been processed (i.e. either
     * successfully downloaded or unsuccessfully downloaded).
     */
    public interface Listener {
        /**
         * Called once per notifyOnComplete request, and only when no download is pending; the same
         * tracker can fire it again after a later request.
         */
        void onExhibitComplete(ExhibitDownloadTracker exhibitDownloadTracker);
        void onDownloadStarted(ExhibitDownloadTracker exhibitDownloadTracker, String resourceUri);
        void onDownloadFinished(ExhibitDownloadTracker exhibitDownloadTracker, String resourceUri,
                                boolean isSuccess);
    }

    private static final boolean DEBUG = false;
    private static final String TAG = "ci.ExhibitDownloadTracker";

    /**
     * Every tracked resource is in exactly one state, and each counter below counts resources in
     * that state.
     */
    private enum State {
        PENDING,
        SUCCEEDED,
        FAILED
    }

    private static class Download {
        private State state;
        /**
         * Holds the future only while PENDING; finishDownload sets it to null, and
         * markAsDownloaded entries never have one.
         */
        private ListenableFuture<?> result;
        public Download(State state, ListenableFuture<?> result) {
            this.state = state;
            this.result = result;
        }
    }

    /**
     * These are resources managed by this tracker.
     */
    private Map<String, Download> downloads = Maps.newHashMap();

    /**
     * The id of the exhibit tracked by this instance.
     */
    private final String exhibitId;

    /**
     * The hash of the exhibit tracked by this instance.
     */
    private final String exhibitHash;

    /**
     * The number of running downloads.
     */
    private int pendingDownloadsCount = 0;

    /**
     * The count of downloads that have been marked as downloaded or successfully downloaded.
     */
    private int successfulDownloadsCount = 0;

    /**
     * The count of downloads that have failed.
     */
    private int failedDownloadsCount = 0;

    /**
     * Whether listeners should be notified once no download is pending anymore.
     */
    private boolean notifyingOnComplete;

    /**
     * Listeners.
     */
    private List<Listener> listeners = Lists.newCopyOnWriteArrayList();

    public ExhibitDownloadTracker(String exhibitId, String exhibitHash) {
        this.exhibitId = exhibitId;
        this.exhibitHash = exhibitHash;
    }

    /**
     * Starts tracking the download of a resource. The download is registered in a provider thread,
     * must be the same thread where {@link #finishDownload} is invoked (typically in a
     * FutureCallback).
     */
    public <T> boolean startDownload(String resourceUri, ListenableFuture<T> result) {
        SharedExtraPreconditions.checkProviderThread();
        // A second start for a tracked uri changes nothing and notifies no one; callers can reuse
        // the first future through getDownloadResult.
        if (downloads.containsKey(resourceUri)) {
            return false;
        }
        // Listeners run before the entry is stored, so a listener calling isDownloadTracked for
        // this uri still gets false.
        for (Listener listener : listeners) {
            listener.onDownloadStarted(this, resourceUri);
        }
        downloads.put(resourceUri, new Download(State.PENDING, result));
        pendingDownloadsCount++;
        return true;
    }

    /**
     * Returns true if a download for the given resource is tracked.
     */
    public boolean isDownloadTracked(String resourceUri) {
        SharedExtraPreconditions.checkProviderThread();
        return downloads.containsKey(resourceUri);
    }

    /**
     * Returns the result of the download associated with the given resource, if it exists.
     */
    @SuppressWarnings("unchecked")
    public <T> ListenableFuture<T> getDownloadResult(String resourceUri) {
        // Returns null both for untracked uris and for finished ones, whose future has been set to
        // null. The cast is unchecked, so T must match the type passed to startDownload.
        Download download = downloads.get(resourceUri);
        return download == null ? null : (ListenableFuture<T>) download.result;
    }

    /**
     * Registers that the download of the given resource has finished.
     */
    public void finishDownload(String resourceUri, boolean isSuccess) {
        SharedExtraPreconditions.checkProviderThread();
        Download download = downloads.get(resourceUri);
        // Finishing an untracked uri only logs; counters and listeners are left alone.
        if (download == null) {
            Log.w(TAG, "An attempt has been made to download " + resourceUri
                    + " which was never tracked for exhibit " + getKey());
            return;
        }
        // Only the first finish counts; later ones are logged and ignored, so each resource
        // affects the counters once.
        if (download.state != State.PENDING) {
            Log.w(TAG, "An attempt has been made to download " + resourceUri
                    + " twice for exhibit " + getKey());
            return;
        }
        if (isSuccess) {
            download.state = State.SUCCEEDED;
            successfulDownloadsCount++;
        } else {
            download.state = State.FAILED;
            failedDownloadsCount++;
        }
        // Set the future to null once finished; getDownloadResult returns null from here on.
        download.result = null;
        pendingDownloadsCount--;
        for (Listener listener : listeners) {
            listener.onDownloadFinished(this, resourceUri, isSuccess);
        }
        // Completion fires only if notifyOnComplete was requested earlier; otherwise this only
        // updates counts.
        notifyOnCompleteInternal();
    }

    /**
     * Notes that the resource with the passed {@code resourceUri} has already been downloaded - it
     * is simply saved in a map for future query, no log or error is generated.
     */
    public <T> void markAsDownloaded(String resourceUri) {
        SharedExtraPreconditions.checkProviderThread();
        // Overwrites any existing entry and adds to the success count on every call, even for a
        // uri already present. Pending count and listeners are untouched.
        downloads.put(resourceUri, new Download(State.SUCCEEDED, null));
        successfulDownloadsCount++;
    }

    /**
     * Request a callback when the exhibit is downloaded. If the exhibit has completed
     * synchonously (i.e. no download was active at the time of the call), the callback is made
     * immediately.
     */
    public void notifyOnComplete() {
        SharedExtraPreconditions.checkProviderThread();
        // The flag is set before the check, so with nothing pending the listeners fire right away;
        // otherwise the last finishDownload fires them.
        notifyingOnComplete = true;
        notifyOnCompleteInternal();
    }

    /**
     * Return whether notifications are being sent, meaning the listeners have been requested, but
     * the download is still not completed when the request was made.
     */
    public boolean isNotifyingOnComplete() {
        return notifyingOnComplete;
    }

    /**
     * Returns true if tracking has finished, i.e. there no pending download, but won't trigger
     * listeners if they have not been notified.
     */
    public boolean isComplete() {
        // Also true before any download has started, when the pending count is still 0.
        return pendingDownloadsCount == 0;
    }

    /**
     * Return true if the tracking indicates a successful download, if completed earlier.
     */
    public boolean isSuccessful() {
        // Entries added through markAsDownloaded count as success, so an exhibit with only those
        // is successful.
        return isComplete() && failedDownloadsCount == 0;
    }

    /**
     * Adds a listener.
     */
    public void addListener(Listener listener) {
        SharedExtraPreconditions.checkProviderThread();
        listeners.add(listener);
    }

    /**
     * Removes a listener.
     */
    public void removeListener(Listener listener) {
        SharedExtraPreconditions.checkProviderThread();
        listeners.remove(listener);
    }

    /**
     * Creates a new callback for the download of the specific resource.
     */
    public <V> FutureCallback<V> createCallbackForDownload(final String resourceUri) {
        return new FutureCallback<V>() {
        @Override
        public void onSuccess(V result) {
            finishDownload(resourceUri, true);
        }
        @Override
        public void onFailure(Throwable t) {
            finishDownload(resourceUri, false);
        }
        };
    }

    private void notifyOnCompleteInternal() {
        if (isNotifyingOnComplete() && isComplete()) {
            // Clear the flag before calling listeners so a listener that calls back in cannot fire
            // completion twice for one request.
            notifyingOnComplete = false;
            // The copy-on-write list lets a listener remove itself during this loop, as
            // TrackerListener does.
            for (Listener listener : listeners) {
                listener.onExhibitComplete(this);
            }
            CulturalEasyTracker.getInstance().logEvent(61, exhibitId);
            // Extra event when the tracker holds no entry at all, not even ones from
            // markAsDownloaded.
            if (downloads.isEmpty()) {
                CulturalEasyTracker.getInstance().logEvent(62, exhibitId);
            }
        }
    }

    public String getKey() {
        return makeKey(exhibitId, exhibitHash);
    }

    public static String makeKey(String exhibitId, String exhibitHash) {
        // For example, id "e1" and hash "h9" give "e1/h9".
        return new StringBuilder().append(exhibitId).append("/").append(exhibitHash).toString();
    }

    public static String[] splitKey(String key) {
        // Inverse of makeKey only when neither part contains "/"; otherwise more than two parts
        // come back.
        return key.split("/");
    }

    @Override
    public String toString() {
        // "total" includes entries from markAsDownloaded as well as started downloads.
        return String.format("exhibit download %s: pending=%s failed=%s total=%s", getKey(),
                pendingDownloadsCount, failedDownloadsCount, downloads.size());
    }
}
