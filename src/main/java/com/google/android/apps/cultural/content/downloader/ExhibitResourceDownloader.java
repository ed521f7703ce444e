/*
 * Fetches every resource an exhibit needs through the media providers, then records the exhibit as
 * downloaded once its tracker completes without failures. downloadResources moves the work onto
 * the provider executor. There, the exhibit's tracker gets a TrackerListener, and resource ids
 * already stored in the database are marked as downloaded. The columns and cover asset are then
 * walked twice: first with a handler that skips microscope images, videos and audio, then with one
 * that skips panoramas. Last, notifyOnComplete arms the tracker, and when nothing is pending the
 * listener either writes an empty marker entry or discards the tracker.
 */
package com.google.android.apps.cultural.content.downloader;

import android.util.Log;

import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.MetadataPropertyData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.content.provider.AudioProvider;
import com.google.android.apps.cultural.content.provider.ImageProvider;
import com.google.android.apps.cultural.content.provider.ImagePyramidProvider;
import com.google.android.apps.cultural.content.provider.MicroscopeTileProvider;
import com.google.android.apps.cultural.content.provider.MicroscopeTokenProvider;
import com.google.android.apps.cultural.content.provider.StreetViewImagerySource;
import com.google.android.apps.cultural.content.sourcer.DBSourcer;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Downloads the resources of an exhibit.
 */
public class ExhibitResourceDownloader {
    private static final String TAG = "BackgroundDownloader";
    private static final boolean DEBUG = false;
    private static final String PASS_1_NAME = "Pass 1";
    private static final String PASS_2_NAME = "Pass 2";

    /**
     * Receives the work queued by downloadResources and also runs the token and tile-info
     * callbacks.
     */
    private final ExecutorService providerExecutor;
    private final DBSourcer dbSourcer;
    private final ImageProvider imageProvider;
    private final ImagePyramidProvider pyramidProvider;
    private final MicroscopeTileProvider tileProvider;
    private final MicroscopeTokenProvider tokenProvider;
    private final AudioProvider audioProvider;
    private final StreetViewImagerySource streetViewImagerySource;
    private final CorePreferences preferences;
    private final ExhibitDownloadTrackerProvider trackerProvider;

    public ExhibitResourceDownloader(DBSourcer dbSourcer, ImageProvider imageProvider,
                                     ImagePyramidProvider pyramidProvider,
                                     MicroscopeTileProvider tileProvider,
                                     MicroscopeTokenProvider tokenProvider,
                                     AudioProvider audioProvider,
                                     StreetViewImagerySource streetViewImagerySource,
                                     ExecutorService providerExecutor,
                                     CorePreferences preferences,
                                     ExhibitDownloadTrackerProvider trackerProvider) {
        this.dbSourcer = dbSourcer;
        this.imageProvider = imageProvider;
        this.pyramidProvider = pyramidProvider;
        this.tileProvider = tileProvider;
        this.tokenProvider = tokenProvider;
        this.audioProvider = audioProvider;
        this.streetViewImagerySource = streetViewImagerySource;
        this.providerExecutor = providerExecutor;
        this.preferences = preferences;
        this.trackerProvider = trackerProvider;
    }

    /**
     * Generate the source entry used to mark the exhibit as downloaded.
     * @param exhibitId The exhibit id
     * @param exhibitHash The exhibit hash
     * @return The source entry
     */
    public static SourceEntry createExhibitDownloadMarkerSourceEntry(String exhibitId, String exhibitHash) {
        // The entry carries a zero-length payload; it is identified by the exhibit id, the hash
        // and the marker resource name.
        byte[] bytes = new byte[] { };
        return new SourceEntry(
                exhibitId,
                exhibitHash,
                "",
                ResourceNameBuilder.getExhibitDownloadMarkerName(),
                SourceEntry.Type.DATA,
                bytes);
    }

    /*
     * Saves a source entry to the database so we know that downloading has completed.
     */
    private void markExhibitResourcesAsDownloaded(String exhibitId, String exhibitHash) {
        // Called only from TrackerListener, after the tracker completes with no failed downloads.
        dbSourcer.put(createExhibitDownloadMarkerSourceEntry(exhibitId, exhibitHash));
    }


    /**
     * Downloads the resources related to the passed exhibit.
     */
    public void downloadResources(final ExhibitData exhibitData) {
        // The walk itself is queued on providerExecutor, so this call returns before any resource
        // is requested.
        SharedExtraPreconditions.checkProviderThread();

        providerExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadResourcesInternal(exhibitData);
                } catch (RuntimeException re) {
                    Log.w(TAG, "Background downloader blew up", re);
                    throw re;
                }
            }
        });
    }

    /**
     * Enqueues all resources for the exhibit for download.
     */
    private void downloadResourcesInternal(ExhibitData exhibitData) {
        // The provider returns the same tracker for the same id and hash, so a listener added
        // earlier by PrecachingNotificationManager for this exhibit stays attached.
        ExhibitDownloadTracker tracker = trackerProvider.getTracker(
                exhibitData.getId(), exhibitData.getHash());
        // A new TrackerListener is added on every call, and each one removes itself when the
        // exhibit completes.
        tracker.addListener(new TrackerListener(exhibitData));

        // Each stored id is recorded as succeeded without becoming pending, so it adds to the
        // success count and the tracked set but cannot hold the tracker open.
        Set<String> downloadedResourceIds = dbSourcer.getResourceIds(
                exhibitData.getId(), exhibitData.getHash());
        for (String resourceId : downloadedResourceIds) {
            tracker.markAsDownloaded(resourceId);
        }

        // Every request made by the first pass is issued before any request of the second pass,
        // because the passes run one after the other on this thread.
        List<AssetDataHandler> dataHandlers = ImmutableList.of(
            new FirstPassAssetDataHandler(),
            new SecondPassAssetDataHandler());
        for (AssetDataHandler handler : dataHandlers) {
            // Make column iterator a list iterator then move to end and work backwards.
            ListIterator<? extends ColumnData> columnIter = exhibitData.getColumnData()
                .listIterator(exhibitData.getColumnData().size());
            // For a list of size 3, the iterator starts at index 3 and previous() yields columns
            // 2, 1 and 0; an empty list skips the loop.
            while (columnIter.hasPrevious()) {
                downloadResourcesForColumn(handler, columnIter.previous());
            }

            AssetData coverAsset = exhibitData.getCoverAssetData();
            // The cover asset goes through the same handler after all columns, so its kind picks
            // which handle method runs. A null cover asset would throw here and end the run
            // through the catch in downloadResources before notifyOnComplete is reached.
            coverAsset.handle(handler);
        }
        // The tracker is armed only after both passes have made their requests. Arming earlier
        // could let the pending count drop to zero between two requests and fire completion too
        // soon. If nothing is pending now, the listeners fire at once.
        tracker.notifyOnComplete();
    }

    private void downloadResourcesForColumn(
        AssetDataHandler handler,
        ColumnData column) {

        // Only asset columns carry audio and assets, so other column kinds contribute nothing.
        if (!(column instanceof AssetColumnData)) {
            return;
        }

        AssetColumnData assetColumn = (AssetColumnData) column;

        if (assetColumn.hasAudio()) {
            for (CellAudioData cellAudioData : assetColumn.getAudioList()) {
                handler.downloadAudio(cellAudioData);
            }
        }

        if (assetColumn.hasAssetData()) {
            AssetData assetData = assetColumn.getAssetData();
            assetData.handle(handler);
        }

        // Runs for every asset column, even one without asset data; the handler decides whether
        // anything is fetched.
        handler.downloadTtsAudio(assetColumn);
    }

    /**
     * Base handler that fetches each kind; the pass subclasses override methods to return false
     * and skip a kind. downloadAudio and downloadTtsAudio are helpers called from
     * downloadResourcesForColumn rather than handler callbacks.
     */
    private abstract class AssetDataHandler implements AssetData.Handler {
        private void addStoreTilesCallback(
                final MicroscopeZoomAssetData data,
                ListenableFuture<cultural.mobile.TileInfo> tileFuture,
                final String assetToken) {
            // Futures.addCallback runs the storing step on providerExecutor whether the tile-info
            // future is already done or finishes later, so the token may arrive before or after
            // it. A failure only logs, and no tiles are stored for that asset.
            Futures.addCallback(tileFuture,
                    new FutureCallback<cultural.mobile.TileInfo>() {
                        @Override
                        public void onSuccess(cultural.mobile.TileInfo tileInfo) {
                            tileProvider.storeAllVisibleTiles(data, tileInfo, assetToken);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e(TAG, "Failure while downloading tile info", t);
                        }
                    }, providerExecutor);
        }

        @Override
        public boolean handlePano(final PanoAssetData panoAssetData) {
            // Each panorama makes two requests: the street view data by exhibit id and hash, then
            // the static imagery for the asset.
            streetViewImagerySource.getStreetView(panoAssetData.getResourceKey().getExhibitId(),
                    panoAssetData.getResourceKey().getExhibitHash(),
                    panoAssetData.getStreetView());
            streetViewImagerySource.getStaticStreetView(panoAssetData);
            return true;
        }

        @Override
        public boolean handleMicroscopeZoom(final MicroscopeZoomAssetData data) {
            final cultural.MicroscopeZoom microscopeZoom = data.getMicroscopeZoom();
            // The microscope image is always requested here; tiles are fetched only when the
            // microscope preference is on.
            imageProvider.getMicroscopeImage(data.getResourceKey(), microscopeZoom);
            if (preferences.isMicroscopeEnabled()) {
                // The pyramid request starts at once, alongside any token request, and the
                // callbacks below capture its future.
                final ListenableFuture<cultural.mobile.TileInfo> tileFuture = pyramidProvider.
                    getAssetImagePyramid(data);

                // A secured asset needs its token before tiles can be stored, and a failed token
                // fetch only logs, so no tiles are stored. An unsecured asset stores its tiles
                // with a null token.
                if (data.isSecured()) {
                    // Get the token and then use it to get tiles.
                    ListenableFuture<String> tokenFuture = tokenProvider.getToken(
                            data.getResourceKey());
                    Futures.addCallback(tokenFuture, new FutureCallback<String>() {
                        @Override
                        public void onSuccess(final String assetToken) {
                            addStoreTilesCallback(data, tileFuture, assetToken);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e(TAG, "Failure while downloading the asset token", t);
                        }
                    }, providerExecutor);
                } else {
                    addStoreTilesCallback(data, tileFuture, null);
                }
            }

            // Immersive columns are walked with this same handler, so in the second pass their
            // audio, TTS audio and assets are fetched too. The null check lets an asset have no
            // immersive columns.
            if (data.getImmersiveColumns() != null) {
                for (AssetColumnData immersiveColumn : data.getImmersiveColumns()) {
                    downloadResourcesForColumn(this, immersiveColumn);
                }
            }

            return true;
        }

        protected boolean downloadAudio(CellAudioData cellAudioData) {
            audioProvider.getAudio(cellAudioData.getExhibitId(),
                    cellAudioData.getExhibitHash(),
                    cellAudioData.getUrl());
            return true;
        }

        @Override
        public boolean handleVideo(VideoAssetData data) {
            imageProvider.getAssetImage(data.getResourceKey());
            return true;
        }

        protected boolean downloadTtsAudio(AssetColumnData cell) {
            // Text to speech audio for captions
            if (!Strings.isNullOrEmpty(cell.getCaptionTtsId())) {
                audioProvider.getAudio(cell.getResourceKey().getExhibitId(),
                        cell.getResourceKey().getExhibitHash(),
                        cell.getCaptionTtsId());
            }

            // Text to speech audio for additional metadata
            if (cell.getMetadataData().hasExtraMetadata()) {
                for (MetadataPropertyData metadataPropertyData :
                        cell.getMetadataData().getExtraMetadata()) {
                    for (cultural.Property property : metadataPropertyData.getProperties()) {
                        if (PropertyUtil.hasTtsId(property)) {
                            audioProvider.getAudio(cell.getResourceKey().getExhibitId(),
                                    cell.getResourceKey().getExhibitHash(),
                                    PropertyUtil.getTtsId(property));
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * First pass: handles all asset data except microscope zooms, videos, audios and
     * text to speech audios.
     */
    private class FirstPassAssetDataHandler extends AssetDataHandler {

        @Override
        public boolean handleMicroscopeZoom(MicroscopeZoomAssetData microscopeZoomData) {
            // The first pass only walks immersive columns so their panoramas are fetched; the
            // other overrides do nothing here, and the second pass fetches these kinds.
            if (microscopeZoomData.getImmersiveColumns() != null) {
                for (AssetColumnData immersiveColumn : microscopeZoomData.getImmersiveColumns()) {
                    downloadResourcesForColumn(this, immersiveColumn);
                }
            }
            return false;
        }

        @Override
        public boolean handleVideo(VideoAssetData video) {
            // Video stills are left to the second pass.
            return false;
        }

        @Override
        protected boolean downloadAudio(CellAudioData audio) {
            return false;
        }

        /**
         * Caption and metadata TTS audio are fetched only in the second pass.
         */
        @Override
        public boolean downloadTtsAudio(AssetColumnData cell) {
            return false;
        }

    }

    /**
     * Second pass: handles all asset data except panoramas.
     */
    private class SecondPassAssetDataHandler extends AssetDataHandler {
        /**
         * Panoramas were already requested in the first pass, so they are skipped here, including
         * those inside immersive columns; every other kind uses the base behavior.
         */
        @Override
        public boolean handlePano(final PanoAssetData panoAssetData) {
            return false;
        }
    }

    /**
     * Per-exhibit listener that turns the tracker's completion into either a stored marker or a
     * discarded tracker.
     */
    private class TrackerListener implements ExhibitDownloadTracker.Listener {
        final ExhibitData exhibitData;
        public TrackerListener(ExhibitData exhibitData) {
            this.exhibitData = exhibitData;
        }
        @Override
        public void onExhibitComplete(final ExhibitDownloadTracker exhibitDownloadTracker) {
            // Removing itself first means a later notifyOnComplete on the same tracker won't run
            // this again. The tracker's listener list is copy-on-write, so removal during the
            // tracker's own loop over it is allowed.
            exhibitDownloadTracker.removeListener(this);
            if (exhibitDownloadTracker.isSuccessful()) {
                // isSuccessful needs no pending and no failed downloads, and resources found
                // already stored count as successes.
                markExhibitResourcesAsDownloaded(exhibitData.getId(), exhibitData.getHash());
            } else {
                // Without this, the failed count would stay on the reused tracker and isSuccessful
                // would stay false on every later run; clearing it lets the next run start with
                // fresh counts.
                trackerProvider.clearTracker(exhibitData.getId(), exhibitData.getHash());
            }
        }

        @Override
        public void onDownloadStarted(ExhibitDownloadTracker exhibitDownloadTracker,
                                       String resourceUri) {
            // The start and finish callbacks only assert that they run on the provider thread.
            SharedExtraPreconditions.checkProviderThread();
        }

        @Override
        public void onDownloadFinished(ExhibitDownloadTracker exhibitDownloadTracker,
                                        String resourceUri, boolean isSuccess) {
            SharedExtraPreconditions.checkProviderThread();
        }
    }
}
