/*
 * Holds everything one exhibit column needs: metadata, an asset or resource key, caption HTML,
 * audio clips, caption text-to-speech audio, video data, optional tour-stop section data, and an
 * immersive flag. The instance can also travel through an Android Parcel. Regular columns are
 * built from their parts. Tour-stop covers carry section data and may lack an asset. A list of
 * microscope zoom columns can be merged into one immersive column. IS_TOUR_STOP_COVER and
 * GET_TOUR_STOP_DATA_FUNCTION are meant to be chained: filter columns to covers, then map them to
 * their section data. writeToParcel and the private Parcel constructor must handle the fields in
 * the same order.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protos.micro.cultural;

import java.util.List;

public class AssetColumnData implements Parcelable, ColumnData {
    /**
     * Only an AssetColumnData whose section data is set passes. Of the public constructors, only
     * the two TourStopInfo ones set it, and the parcel constructor restores whatever was written.
     * Null and other ColumnData types yield false.
     */
    public static final Predicate<ColumnData> IS_TOUR_STOP_COVER = new Predicate<ColumnData>(){

        @Override
        public boolean apply(ColumnData columnData) {
            return columnData != null && columnData instanceof AssetColumnData && ((AssetColumnData)columnData).getSectionData() != null;
        }
    };
    /**
     * A null element maps to null instead of throwing, and so does a column without section data.
     */
    public static final Function<AssetColumnData, SectionData> GET_TOUR_STOP_DATA_FUNCTION = new Function<AssetColumnData, SectionData>(){

        @Override
        public SectionData apply(AssetColumnData exhibitPageData) {
            SectionData sectionData = exhibitPageData == null ? null : exhibitPageData.getSectionData();
            return sectionData;
        }
    };
    private final MetadataData metadataData;
    private final AssetData assetData;
    private final ResourceKey resourceKey;
    private final String captionHtml;
    private final CellAudioData captionTts;
    private final List<CellAudioData> audioList;
    private final YouTubeVideoData youtubeVideoData;
    private final SectionData sectionData;
    private final boolean immersive;
    public static final Parcelable.Creator<AssetColumnData> CREATOR = new Parcelable.Creator<AssetColumnData>(){

        @Override
        public AssetColumnData createFromParcel(Parcel source) {
            return new AssetColumnData(source);
        }

        @Override
        public AssetColumnData[] newArray(int size) {
            return new AssetColumnData[size];
        }
    };

    /**
     * Builds a regular asset column with no section data. metadataData and assetData must be
     * non-null, and the resource key comes from the asset. audioList is stored as passed, so it
     * must be non-null for hasAudio to work.
     */
    public AssetColumnData(MetadataData metadataData, AssetData assetData, String captionHtml, List<CellAudioData> audioList, CellAudioData captionTts, YouTubeVideoData youtubeVideoData, boolean immersive) {
        this.metadataData = Preconditions.checkNotNull(metadataData);
        this.assetData = Preconditions.checkNotNull(assetData);
        this.resourceKey = assetData.getResourceKey();
        this.captionHtml = captionHtml;
        this.captionTts = captionTts;
        this.audioList = audioList;
        this.youtubeVideoData = youtubeVideoData;
        this.sectionData = null;
        this.immersive = immersive;
    }

    /**
     * Builds a tour-stop cover that shows an asset. Section data is built from the stop and its
     * number, and caption, audio, video and text-to-speech are left empty.
     */
    public AssetColumnData(cultural.TourStopInfo tourStop, MetadataData metadataData, AssetData assetData, int tourStopNumber) {
        this.assetData = Preconditions.checkNotNull(assetData);
        this.resourceKey = assetData.getResourceKey();
        this.metadataData = Preconditions.checkNotNull(metadataData);
        this.captionHtml = null;
        this.audioList = ImmutableList.of();
        this.youtubeVideoData = null;
        this.captionTts = null;
        this.sectionData = new SectionData(tourStop, tourStopNumber);
        this.immersive = false;
    }

    /**
     * Builds a tour-stop cover without an asset: the tour title key becomes the resource key and
     * assetData stays null, so callers check hasAssetData before using getAssetData.
     */
    public AssetColumnData(cultural.TourStopInfo tourStop, MetadataData metadataData, ResourceKey tourTitleKey, int tourStopNumber) {
        this.resourceKey = Preconditions.checkNotNull(tourTitleKey);
        this.assetData = null;
        this.metadataData = Preconditions.checkNotNull(metadataData);
        this.captionHtml = null;
        this.audioList = ImmutableList.of();
        this.youtubeVideoData = null;
        this.captionTts = null;
        this.sectionData = new SectionData(tourStop, tourStopNumber);
        this.immersive = false;
    }

    // Merges the given columns into one immersive microscope zoom column, taking the rest from the first column.
    public AssetColumnData(List<AssetColumnData> columnsData) {
        // Arguments are evaluated before delegating. An empty list therefore fails at get(0), and
        // a first column whose asset is not a MicroscopeZoomAssetData fails at the cast. immersive
        // is forced to true.
        this(columnsData.get(0).metadataData, new MicroscopeZoomAssetData((MicroscopeZoomAssetData)columnsData.get(0).assetData, Preconditions.checkNotNull(columnsData)), columnsData.get(0).getCaptionHtml(), columnsData.get(0).audioList, columnsData.get(0).captionTts, columnsData.get(0).youtubeVideoData, true);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later field. The audio list is rebuilt through CellAudioData.CREATOR and
     * wrapped as an immutable copy.
     */
    private AssetColumnData(Parcel source) {
        this.metadataData = (MetadataData)source.readParcelable(this.getClass().getClassLoader());
        this.assetData = (AssetData)source.readParcelable(this.getClass().getClassLoader());
        this.captionHtml = source.readString();
        List<CellAudioData> audios = Lists.newArrayList();
        source.readTypedList(audios, CellAudioData.CREATOR);
        this.audioList = ImmutableList.copyOf(audios);
        this.captionTts = (CellAudioData)source.readParcelable(this.getClass().getClassLoader());
        this.resourceKey = (ResourceKey)source.readParcelable(this.getClass().getClassLoader());
        this.youtubeVideoData = (YouTubeVideoData)source.readParcelable(this.getClass().getClassLoader());
        this.sectionData = (SectionData)source.readParcelable(this.getClass().getClassLoader());
        // readValue returns a boxed Boolean that is unboxed here; writeToParcel writes it from a
        // primitive field, so it is never null.
        this.immersive = (Boolean)source.readValue(this.getClass().getClassLoader());
    }

    public MetadataData getMetadataData() {
        return this.metadataData;
    }

    public boolean hasAssetData() {
        return this.assetData != null;
    }

    @Override
    public ResourceKey getResourceKey() {
        return this.resourceKey;
    }

    public AssetData getAssetData() {
        return this.assetData;
    }

    public boolean hasAudio() {
        return !this.audioList.isEmpty();
    }

    public List<CellAudioData> getAudioList() {
        return this.audioList;
    }

    public boolean hasYoutubeId() {
        // True only when video data exists and also carries an id.
        return this.youtubeVideoData != null && this.youtubeVideoData.getId() != null;
    }

    public YouTubeVideoData getYoutubeVideoData() {
        return this.youtubeVideoData;
    }

    public String getCaptionHtml() {
        return this.captionHtml;
    }

    public static String getCaptionHtml(cultural.ExhibitPanel.Cell captionCell) {
        // Returns an empty string when the cell is null, has no caption, or the caption has zero
        // entries; otherwise it returns the first entry's string.
        return captionCell == null ? "" : (!captionCell.hasCaption() ? "" : (captionCell.getCaption().getEntryCount() == 0 ? "" : captionCell.getCaption().getEntry(0).getStr()));
    }

    public CellAudioData getCaptionTts() {
        return this.captionTts;
    }

    public String getCaptionTtsId() {
        // CellAudioData keeps the id it was built with in its url field; for a text-to-speech
        // caption that id comes from getTtsId.
        return this.captionTts == null ? null : this.captionTts.getUrl();
    }

    public static String getTtsId(cultural.TextValue captionRef) {
        // Reads only entry 0. Returns null when captionRef is null or that entry lacks the
        // extension or a text-to-speech id.
        return captionRef == null || !captionRef.getEntry(0).hasTextValueEntryExtension() || !captionRef.getEntry(0).getTextValueEntryExtension().hasTtsId() ? null : captionRef.getEntry(0).getTextValueEntryExtension().getTtsId();
    }

    public static double getTtsDurationInSec(cultural.TextValue captionRef) {
        // Applies the same checks as getTtsId and returns 0.0 seconds when any part is missing;
        // createTtsCaptionWithoutTitle turns that into a 0 ms duration.
        return captionRef == null || !captionRef.getEntry(0).hasTextValueEntryExtension() || !captionRef.getEntry(0).getTextValueEntryExtension().hasTtsDuration() ? 0.0 : captionRef.getEntry(0).getTextValueEntryExtension().getTtsDuration();
    }

    public SectionData getSectionData() {
        return this.sectionData;
    }

    @Override
    public ShareData getShareData() {
        // Every public constructor checks metadataData for null, so this delegates without a check
        // of its own.
        return this.metadataData.getShareData();
    }

    public boolean isImmersive() {
        return this.immersive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof AssetColumnData) {
            AssetColumnData other = (AssetColumnData)o;
            // Audio list, text-to-speech audio, video, section data and resource key are not
            // compared. hashCode uses the same four fields, so equal objects hash alike.
            return Objects.equal(this.metadataData, other.metadataData) && Objects.equal(this.assetData, other.assetData) && Objects.equal(this.captionHtml, other.captionHtml) && Objects.equal(this.immersive, other.immersive);
        }
        return false;
    }

    public int hashCode() {
        return Objects.hashCode(this.metadataData, this.assetData, this.captionHtml, this.immersive);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Each field must be written in the same position the parcel constructor reads it from.
        p.writeParcelable(this.metadataData, 0);
        p.writeParcelable(this.assetData, 0);
        p.writeString(this.captionHtml);
        p.writeTypedList(this.audioList);
        p.writeParcelable(this.captionTts, 0);
        p.writeParcelable(this.resourceKey, 0);
        p.writeParcelable(this.youtubeVideoData, 0);
        p.writeParcelable(this.sectionData, 0);
        p.writeValue(this.immersive);
    }
}
