/*
 * Starts background precaching for a batch of exhibits taken from a precache response. For each
 * entry that has both an id and a hash, it first registers the exhibit with the notification
 * manager. That shows the notification and attaches a listener to the exhibit's tracker. It then
 * asks the exhibit data provider for the exhibit's data, handing it the resource downloader.
 */
package com.google.android.apps.cultural.content.downloader;

import android.util.Log;

import com.google.android.apps.cultural.content.provider.ExhibitDataProvider;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Preconditions;
import com.google.protos.micro.cultural;

import java.util.List;
import java.util.Locale;

/**
 * Downloads a list of exhibits by asking the provider to download each exhibit in the
 * background.
 */
public class ExhibitListDownloader {
    private static final boolean DEBUG = false;
    private static final String TAG = "ci.ExhibitListDwnldr";

    private final ExhibitDataProvider exhibitDataProvider;
    private final ExhibitResourceDownloader exhibitDownloader;
    private final PrecachingNotificationManager precachingNotificationManager;

    public ExhibitListDownloader(ExhibitDataProvider exhibitDataProvider,
                                 ExhibitResourceDownloader exhibitDownloader,
                                 PrecachingNotificationManager precachingNotificationManager) {
        this.exhibitDataProvider = Preconditions.checkNotNull(exhibitDataProvider);
        this.exhibitDownloader = Preconditions.checkNotNull(exhibitDownloader);
        this.precachingNotificationManager = Preconditions.checkNotNull(precachingNotificationManager);
    }

    /**
     * Downloads the resources for the passed exhibits.
     */
    public void downloadExhibits(List<cultural.mobile.GetExhibitsToPrecacheResponse.ExhibitToPrecache> exhibitsToPrecache) {
        // Must run on the provider thread; addExhibit makes the same check for each exhibit.
        SharedExtraPreconditions.checkProviderThread();
        int exhibitCount = exhibitsToPrecache.size();

        Log.i(TAG, new StringBuilder(32).append("Precaching exhibits: ").append(exhibitCount)
                .toString());

        for (cultural.mobile.GetExhibitsToPrecacheResponse.ExhibitToPrecache exhibit : exhibitsToPrecache) {
            // An entry missing either field is skipped silently, so it never enters the
            // notification's key set and cannot keep the notification showing.
            if (!exhibit.hasExhibitId() || !exhibit.hasExhibitHash()) {
                continue;
            }
            // Registration comes before the data request, so the tracker listener is already
            // attached before any download for this exhibit is requested.
            precachingNotificationManager.addExhibit(exhibit.getExhibitId(),
                    exhibit.getExhibitHash());

            exhibitDataProvider.getExhibitData(exhibit.getExhibitId(), exhibit.getExhibitHash(),
                    false, Locale.getDefault().toString(), exhibitDownloader);
        }
    }
}
