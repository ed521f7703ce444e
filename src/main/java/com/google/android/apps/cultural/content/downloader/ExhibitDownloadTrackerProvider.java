/*
 * Keeps one ExhibitDownloadTracker per exhibit id and hash pair, stored under the joined key from
 * ExhibitDownloadTracker.makeKey. A tracker is created on the first lookup for a pair and reused
 * on later lookups until it is cleared.
 */
package com.google.android.apps.cultural.content.downloader;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks download of several exhibits.
 */
public class ExhibitDownloadTrackerProvider {
    private Map<String, ExhibitDownloadTracker> trackers = new HashMap<String, ExhibitDownloadTracker>();

    public ExhibitDownloadTracker getTracker(String exhibitId, String exhibitHash) {
        String key = ExhibitDownloadTracker.makeKey(exhibitId, exhibitHash);
        ExhibitDownloadTracker tracker;
        if (trackers.containsKey(key)) {
            tracker = trackers.get(key);
        } else {
            tracker = new ExhibitDownloadTracker(exhibitId, exhibitHash);
            trackers.put(key, tracker);
        }
        return tracker;
    }

    /**
     * A removed tracker still works for code that holds it, but the next getTracker call for the
     * same pair builds a new, empty tracker.
     */
    public void clearTracker(String exhibitId, String exhibitHash) {
        trackers.remove(ExhibitDownloadTracker.makeKey(exhibitId, exhibitHash));
    }
}
