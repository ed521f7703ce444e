/*
 * Turns an exhibit's panel into the ordered, immutable list of columns the content layer shows:
 * one cover column per tour stop, one column per cell, and a closing credits column. The static
 * createColumnDatas walks the panel's columns in order and passes each built AssetColumnData to an
 * instance's add. add first runs the asset through EndImmersiveSequenceHandler. That handler
 * shares the builder's mutable state (mainBuilder, immersiveBuilder and the current builder
 * target) and decides whether to open, continue or close a group of consecutive immersive
 * Microscope Zoom columns, so columns must be added in panel order. A closed group becomes a
 * single AssetColumnData in the main list.
 */
package com.google.android.apps.cultural.content.builder;

import android.text.TextUtils;

import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.CreditsColumnData;
import com.google.android.apps.cultural.content.MetadataData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.PropertyData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.content.YouTubeVideoData;
import com.google.android.apps.cultural.imported.ExhibitSchema;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.protos.micro.cultural;

import java.util.List;
import java.util.Map;

/**
 * Builds immutable lists of {@link ColumnData}s.
 */
public class ColumnDataListBuilder {

    private static final String TAG = "ci.ColumnDatasListsBuilder";
    private static final boolean DEBUG = false;

    public static List<ColumnData> createColumnDatas(
            cultural.Exhibit exhibit,
            Map<String, cultural.Asset> assetsMap,
            List<PropertyData> propertySpecs
    ) {
        ColumnDataListBuilder columnDataBuilder = new ColumnDataListBuilder();

        // stopIndex counts only covers, while cellIndex advances for covers and cells alike; e.g.
        // a first column with stop info and two cells yields cover stop 0 (consuming cell index 0)
        // and cells with indices 1 and 2.
        int stopIndex = 0;
        int cellIndex = 0;
        // Some exhibits have no panel at all.
        if (exhibit.hasPanel()){
            // Each column in the exhibit leads to a cover, cells, or both.
            for (cultural.ExhibitPanel.Column column : exhibit.getPanel().getColumnList()) {
                if (column.hasStopInfo()) {
                    // Throws IllegalArgumentException when a column that carries stop info is also
                    // styled immersive, so covers never enter an immersive group.
                    Preconditions.checkArgument(!isColumnImmersive(column),
                            "Covers cannot be immersive.");
                    columnDataBuilder.add(buildCoverCellData(
                            exhibit.getId(), PropertyUtil.getExhibitHash(exhibit),
                            column.getStopInfo(), assetsMap, stopIndex++));
                    cellIndex++;
                }
                for (cultural.ExhibitPanel.Cell cell : column.getCellList()) {
                    columnDataBuilder.add(createCellData(exhibit, cell, cellIndex++,
                            assetsMap, propertySpecs, isColumnImmersive(column)));
                }
            }

            // Close current immersive sequence, if necessary.
            if (columnDataBuilder.isImmersive()) {
                // An immersive group that runs through the last column is still held in
                // immersiveBuilder; without this flush it would never reach the main list.
                columnDataBuilder.endImmersiveSequence();
            }
        }

        // Add at the end extra credits column.
        columnDataBuilder.getMainBuilder().add(new CreditsColumnData(
                new ResourceKey(exhibit.getId(), PropertyUtil.getExhibitHash(exhibit)),
                PropertyUtil.getTextHtml(exhibit.getMetadata(), ExhibitSchema.CREDITS_HASH),
                new ShareData(exhibit)));

        // The credits column was appended straight to mainBuilder, bypassing add and its handler,
        // so credits always come last; an exhibit without a panel yields a list holding only the
        // credits column.
        return columnDataBuilder.getMainBuilder().build();
    }

    // Builds a fake cell to represent a cover.
    private static AssetColumnData buildCoverCellData(
            String referenceId,
            String contentVersion,
            cultural.TourStopInfo tourStopInfo,
            Map<String, cultural.Asset> assetsMap,
            int stopIndex
    ) {
        // Extract cover data.
        cultural.AssetInfo assetInfo = null;
        // Without a cover, assetInfo and asset both stay null, and createCoverAssetData then
        // returns null and logs an error.
        cultural.Asset asset = null;
        if (tourStopInfo.hasCover()) {
            assetInfo = tourStopInfo.getCover();
            // A cover whose asset id is missing from assetsMap leaves asset null, which gives a
            // pano only when the cover info has street view.
            asset = assetsMap.get(assetInfo.getAssetId());
        }

        AssetData assetData =
                AssetDataBuilder.createCoverAssetData(referenceId, contentVersion, assetInfo, asset);
        MetadataData metadataData = new MetadataData(tourStopInfo.getMetadata());
        // When no asset data could be made, the column is built from a bare ResourceKey instead.
        return assetData == null ?
                new AssetColumnData(
                        tourStopInfo, metadataData, new ResourceKey(referenceId, contentVersion),
                        stopIndex)
                : new AssetColumnData(tourStopInfo, metadataData, assetData, stopIndex);
    }

    // Returns the audio data for the given audio captions, skipping those that cannot be created.
    private static List<CellAudioData> createAudioCaptions(
            cultural.Exhibit exhibit,
            int cellIndex,
            Iterable<cultural.AudioCaption> audioCaptions,
            Map<String, cultural.Asset> assetsMap) {
        ImmutableList.Builder<CellAudioData> audioListBuilder = ImmutableList.builder();
        for (cultural.AudioCaption audioCaption : audioCaptions) {
            CellAudioData cellAudioData = CellAudioData.create(exhibit.getId(),
                    PropertyUtil.getExhibitHash(exhibit), cellIndex, audioCaption, assetsMap);
            // CellAudioData.create may return null for a caption it cannot build; such captions
            // are dropped so the list holds no nulls.
            if (cellAudioData != null) {
                audioListBuilder.add(cellAudioData);
            }
        }
        return audioListBuilder.build();
    }

    private static AssetColumnData createCellData(
            cultural.Exhibit exhibit,
            cultural.ExhibitPanel.Cell cell,
            int cellIndex,
            Map<String, cultural.Asset> assetsMap,
            List<PropertyData> propertySpecs,
            boolean isImmersive) {
        Preconditions.checkNotNull(exhibit);
        Preconditions.checkNotNull(cell);
        Preconditions.checkNotNull(cell.getAsset());
        Preconditions.checkNotNull(assetsMap);

        String exhibitId = exhibit.getId();
        String exhibitHash = PropertyUtil.getExhibitHash(exhibit);

        List<CellAudioData> audioCaptions = createAudioCaptions(exhibit,
                cellIndex, cell.getAudioCaptionList(), assetsMap);

        CellAudioData ttsCaptionWithoutTitle =
                CellAudioData.createTtsCaptionWithoutTitle(exhibitId, exhibitHash, cell, cellIndex);

        YouTubeVideoData youTubeVideoData = extractYoutubeVideoData(cell);

        String assetId = cell.getAsset().getAssetId();
        // An empty asset id means the cell has no asset of its own (asset stays null and metadata
        // is empty); a non-empty id that is absent from assetsMap throws NullPointerException
        // naming the id.
        cultural.Asset asset = (TextUtils.isEmpty(assetId)) ? null
                : Preconditions.checkNotNull(
                        assetsMap.get(assetId),
                        "Asset not found: " + assetId);

        MetadataData metadataData =
                (asset == null) ? new MetadataData((cultural.Metadata) null)
                        : MetadataData.create(asset.getMetadata(), propertySpecs);

        // With a null asset, createAssetData returns a pano only if the cell's asset info has
        // street view, otherwise null.
        AssetData assetData = AssetDataBuilder.createAssetData(
                exhibitId, exhibitHash, cell.getAsset(),
                asset, cell.getStreetviewAnnotationList());

        return new AssetColumnData(
                metadataData, assetData, AssetColumnData.getCaptionHtml(cell),
                Preconditions.checkNotNull(audioCaptions), ttsCaptionWithoutTitle,
                youTubeVideoData, isImmersive);
    }

    /**
     * Returns null when the cell has no YouTube id. A caption title and length are used only when
     * the cell extension carries a caption with a non-empty title; otherwise only the id is kept.
     */
    static YouTubeVideoData extractYoutubeVideoData(cultural.ExhibitPanel.Cell cell) {
        YouTubeVideoData youTubeVideoData = null;
        String youtubeId = cell.getYoutubeId();
        if (!Strings.isNullOrEmpty(youtubeId)) {
            cultural.mobile.ExhibitPanelCellExtension cellExt = cell.getCellExtension();
            if (cellExt != null && cellExt.hasYoutubeCaption()
                    && !Strings.isNullOrEmpty(cellExt.getYoutubeCaption().getTitle())) {
                youTubeVideoData = new YouTubeVideoData(
                        youtubeId, cellExt.getYoutubeCaption().getTitle(),
                        cellExt.getYoutubeCaption().getLength());
            } else {
                youTubeVideoData = new YouTubeVideoData(youtubeId);
            }
        }
        return youTubeVideoData;
    }

    private ImmutableList.Builder<ColumnData> mainBuilder;

    // The mainBuilder is used for all other classic columns, and immersive columns made of all types
    // of assets except Microscope Zoom. The immersiveBuilder is a temporary builder for columns
    // composed of Microscope Zoom assets so that we can group them in an AssetColumnData
    // instance when we detect that the immersive sequence is closing.
    private ImmutableList.Builder<AssetColumnData> immersiveBuilder;

    // The AssetColumnDatas added here can be regular ones or part of an immersive sequence
    private ImmutableList.Builder<? super AssetColumnData> builder;

    /**
     * Starts with no open immersive sequence, so additions go to mainBuilder.
     */
    public ColumnDataListBuilder() {
        mainBuilder = ImmutableList.builder();
        immersiveBuilder = null;
        builder = mainBuilder;
    }

    /**
     * The handler runs before the column is stored because it may close the current group
     * (flushing it into mainBuilder) or open a new one, which repoints builder. The column then
     * lands in whichever list builder points to afterwards. The handler's boolean result is
     * ignored.
     */
    void add(AssetColumnData assetColumnData) {
        Preconditions.checkNotNull(assetColumnData);

        assetColumnData.getAssetData().handle(new EndImmersiveSequenceHandler(
                assetColumnData.isImmersive()));
        builder.add(assetColumnData);
    }

    /**
     * True exactly while an immersive Microscope Zoom group is open.
     */
    boolean isImmersive() {
        return immersiveBuilder != null;
    }

    ImmutableList.Builder<? super AssetColumnData> getBuilder() {
        return builder;
    }

    ImmutableList.Builder<ColumnData> getMainBuilder() {
        return mainBuilder;
    }

    ImmutableList.Builder<AssetColumnData> getImmersiveBuilder() {
        return immersiveBuilder;
    }

    /**
     * A column is immersive only when it has a style whose type equals 2; a null column or one
     * without a style is not.
     */
    private static boolean isColumnImmersive(cultural.ExhibitPanel.Column col) {
        return (col != null)
                && col.hasStyle()
                && (col.getStyle().getType() == 2);
    }

    /**
     * Wraps every column collected so far into one AssetColumnData appended to mainBuilder, then
     * routes later additions back to mainBuilder. It must only be called while a group is open,
     * because immersiveBuilder is null otherwise.
     */
    private void endImmersiveSequence() {
        mainBuilder.add(new AssetColumnData(immersiveBuilder.build()));
        immersiveBuilder = null;
        builder = mainBuilder;
    }

    private class EndImmersiveSequenceHandler implements AssetData.Handler {

        /**
         * Whether the column being added is immersive; handleMicroscopeZoom uses it to decide
         * whether to continue, close or start a group.
         */
        private final boolean newColumnIsImmersive;

        public EndImmersiveSequenceHandler(boolean newColumnIsImmersive) {
            this.newColumnIsImmersive = newColumnIsImmersive;
        }

        @Override
        public boolean handlePano(PanoAssetData data) {
            // A pano never joins an immersive group, so an open group is closed first and this
            // column goes to the main list; handleVideo below does the same for videos.
            if (getLastResourceKeyIfImmersiveImage() != null) {
                endImmersiveSequence();
            }
            return true;
        }

        @Override
        public boolean handleVideo(VideoAssetData data) {
            if (getLastResourceKeyIfImmersiveImage() != null) {
                endImmersiveSequence();
            }
            return true;
        }

        @Override
        public boolean handleMicroscopeZoom(MicroscopeZoomAssetData microscopeZoomAssetData) {
            ResourceKey lastImageResourceKey = getLastResourceKeyIfImmersiveImage();

            boolean closeCurrentSequence = false;

            // Trace: immersive zoom columns A and B on image X, then C on image Y. A opens a
            // group; B matches X and joins it; C differs, so [A, B] is flushed as one column and a
            // new group starts with C. A non-immersive zoom also closes an open group and then
            // goes to mainBuilder.
            if ((lastImageResourceKey != null)) {
                closeCurrentSequence = !microscopeZoomAssetData.getResourceKey()
                        .equals(lastImageResourceKey);
                closeCurrentSequence = closeCurrentSequence || !newColumnIsImmersive;
            }

            if (closeCurrentSequence) {
                endImmersiveSequence();
            }

            // A group opens only for an immersive column, and only once any previous group has
            // been closed above.
            if (!isImmersive() && newColumnIsImmersive) {
                immersiveBuilder = ImmutableList.builder();
                builder = immersiveBuilder;
            }

            return true;
        }

        // Returns the resource key of the last column of the current immersive sequence, if any.
        private ResourceKey getLastResourceKeyIfImmersiveImage() {
            ResourceKey lastImageResourceKey = null;
            if (immersiveBuilder != null) {
                // build takes a snapshot copy of the builder's contents and leaves the builder
                // usable for further adds. The state check enforces that an immersive group holds
                // only Microscope Zoom columns.
                List<AssetColumnData> columns = immersiveBuilder.build();
                if (!columns.isEmpty()) {
                    AssetColumnData lastAssetColumnData = columns.get(columns.size() - 1);
                    Preconditions.checkState(
                            lastAssetColumnData.getAssetData() instanceof MicroscopeZoomAssetData);
                    lastImageResourceKey = lastAssetColumnData.getResourceKey();
                }
            }
            return lastImageResourceKey;
        }
    }
}
