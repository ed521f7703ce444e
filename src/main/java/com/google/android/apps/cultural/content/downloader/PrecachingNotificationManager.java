/*
 * Keeps a precaching notification on screen while any exhibit added to it is still unfinished.
 * addExhibit records the exhibit's id/hash key, attaches one shared listener to that exhibit's
 * tracker and shows the notification. When a tracker reports completion, successful or not, the
 * listener calls finishExhibit with the tracker's key. The notification is hidden once the key set
 * is empty.
 */
package com.google.android.apps.cultural.content.downloader;

import android.util.Log;

import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Manages display and removal of a notification for precaching exhibits.
 */
public class PrecachingNotificationManager {
    private static final String TAG = "ci.PrecachingNotificationMgr";
    private static final boolean DEBUG = false;

    /**
     * Interface for interacting with notifications.
     */
    public interface PrecachingNotification {
        /**
         * Shows the precaching notification.
         */
        void showNotification();

        /**
         * Hides the precaching notification.
         */
        void hideNotification();
    }

    /**
     * Keys of exhibits not yet finished; adding the same exhibit twice keeps one entry, so a
     * single completion clears it.
     */
    private final Set<String> exhibitKeys = Sets.newConcurrentHashSet();
    /**
     * One instance is shared by every tracker this manager watches, and exhibits are told apart by
     * the tracker's key.
     */
    private final ExhibitDownloadTracker.Listener trackerListener = new PrecachingTrackerListener();

    private final PrecachingNotification precachingNotification;
    private final ExhibitDownloadTrackerProvider trackerProvider;

    public PrecachingNotificationManager(
            ExhibitDownloadTrackerProvider trackerProvider,
            PrecachingNotification precachingNotification) {
        this.precachingNotification = precachingNotification;
        this.trackerProvider = trackerProvider;
    }

    /**
     * Adds an exhibit to the set tracked by this object.
     */
    public void addExhibit(String exhibitId, String exhibitHash) {
        SharedExtraPreconditions.checkProviderThread();
        // A null id or hash throws NullPointerException before anything is recorded or shown.
        String key = ExhibitDownloadTracker.makeKey(Preconditions.checkNotNull(exhibitId),
                Preconditions.checkNotNull(exhibitHash));
        exhibitKeys.add(key);
        trackerProvider.getTracker(exhibitId, exhibitHash).addListener(trackerListener);
        // Shown on every add, even when it is already visible.
        precachingNotification.showNotification();
    }

    /**
     * Finishes an exhibit and, if this is the last exhibit, hides the notification.
     */
    public void finishExhibit(String exhibitId, String exhibitHash) {
        finishExhibit(ExhibitDownloadTracker.makeKey(Preconditions.checkNotNull(exhibitId),
                Preconditions.checkNotNull(exhibitHash)));
    }

    /**
     * Finishes an exhibit and, if this is the last exhibit, hides the notification.
     */
    public void finishExhibit(String exhibitKey) {
        SharedExtraPreconditions.checkProviderThread();
        // Removing an unknown key changes nothing, but the emptiness check still runs. For
        // example, with keys a/1 and b/2, finishing a/1 leaves b/2 and the notification stays;
        // finishing b/2 then hides it.
        exhibitKeys.remove(Preconditions.checkNotNull(exhibitKey));
        if (exhibitKeys.isEmpty()) {
            Log.i(TAG, String.format("Removing notification"));
            precachingNotification.hideNotification();
        }
    }

    public ExhibitDownloadTracker.Listener getTrackerListener() {
        return trackerListener;
    }

    private class PrecachingTrackerListener implements ExhibitDownloadTracker.Listener {

        public PrecachingTrackerListener() {
        }

        @Override
        public void onDownloadStarted(ExhibitDownloadTracker tracker, String startedId) {}

        @Override
        public void onDownloadFinished(ExhibitDownloadTracker tracker, String finishedId, boolean isSuccess) {}

        @Override
        public void onExhibitComplete(ExhibitDownloadTracker tracker) {
            // The tracker's key matches the one built in addExhibit, since both come from makeKey
            // on the same id and hash.
            PrecachingNotificationManager.this.finishExhibit(tracker.getKey());
        }
    }
}
