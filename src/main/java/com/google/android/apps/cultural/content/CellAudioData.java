/*
 * Describes one playable audio clip tied to an exhibit id and hash: a title, the audio or
 * text-to-speech id kept in url, a position used for logging, and a duration in milliseconds.
 * create builds one from an audio caption by resolving its asset in a map.
 * createTtsCaptionWithoutTitle builds one from a caption cell's text-to-speech extension, and
 * createCopyWithTitle can add the title later. Every path, including the Parcel CREATOR, goes
 * through the checking constructor.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.micro.cultural;

import java.util.Map;

public class CellAudioData implements Parcelable {
    private static final long MILLISECONDS_IN_SECOND = 1000L;
    private static final String TAG = "ci.CellAudioData";
    private final String exhibitId;
    private final String exhibitHash;
    private final String titleHtml;
    private final String url;
    private final int positionForLogs;
    private final long durationMsec;
    public static final Parcelable.Creator<CellAudioData> CREATOR = new Parcelable.Creator<CellAudioData>(){

        @Override
        public CellAudioData createFromParcel(Parcel source) {
            String exhibitId = source.readString();
            String exhibitHash = source.readString();
            String titleHtml = source.readString();
            String id = source.readString();
            int position = source.readInt();
            long duration = source.readLong();
            return new CellAudioData(exhibitId, exhibitHash, titleHtml, id, position, duration);
        }

        @Override
        public CellAudioData[] newArray(int size) {
            return new CellAudioData[size];
        }
    };

    /**
     * Looks up the asset named by the caption's first entry; a missing asset throws
     * NullPointerException. An empty entry title falls back to text read from the asset's
     * metadata. The audio length in seconds is converted to milliseconds by truncation: 12.3456 s
     * gives 12345 ms.
     */
    public static CellAudioData create(String exhibitId, String exhibitHash, int index, cultural.AudioCaption audioCaption, Map<String, cultural.Asset> assetsMap) {
        cultural.Asset asset = Preconditions.checkNotNull(assetsMap.get(audioCaption.getEntry(0).getId()));
        String titleHtml = audioCaption.getEntry(0).getTitle();
        if (TextUtils.isEmpty(titleHtml)) {
            titleHtml = PropertyUtil.getTextHtml(asset.getMetadata(), 3274819640417427471L);
        }
        return new CellAudioData(exhibitId, exhibitHash, titleHtml, asset.getId(), index, (long)(asset.getAudioLength() * 1000.0));
    }

    /**
     * Returns null when the cell has no caption or the caption's first entry has no text-to-speech
     * id. Otherwise the id becomes the url, the title stays empty, and a missing duration gives 0
     * ms; 4.25 s gives 4250 ms.
     */
    public static CellAudioData createTtsCaptionWithoutTitle(String exhibitId, String exhibitHash, cultural.ExhibitPanel.Cell cell, int position) {
        String id;
        if (cell.hasCaption() && !Strings.isNullOrEmpty(id = AssetColumnData.getTtsId(cell.getCaption()))) {
            return new CellAudioData(exhibitId, exhibitHash, null, Preconditions.checkNotNull(id), position, (long)(AssetColumnData.getTtsDurationInSec(cell.getCaption()) * 1000.0));
        }
        return null;
    }

    /**
     * All fields are final, so a title is added by building a new instance with every other field
     * carried over unchanged.
     */
    public CellAudioData createCopyWithTitle(String title) {
        return new CellAudioData(this.exhibitId, this.exhibitHash, title, this.url, this.positionForLogs, this.durationMsec);
    }

    /**
     * A null or empty exhibit id, hash or asset id throws IllegalArgumentException. The asset id
     * is stored as url, and a null title becomes an empty string, so getTitleHtml never returns
     * null.
     */
    public CellAudioData(String exhibitId, String exhibitHash, String titleHtml, String assetId, int positionForLogs, long durationMsec) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(exhibitId), "Exhibit id should not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(exhibitHash), "Exhibit hash should not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(assetId), "Audio asset id should not be null");
        this.url = assetId;
        this.exhibitId = exhibitId;
        this.exhibitHash = exhibitHash;
        this.titleHtml = titleHtml == null ? "" : titleHtml;
        this.positionForLogs = positionForLogs;
        this.durationMsec = durationMsec;
    }

    public String getExhibitId() {
        return this.exhibitId;
    }

    public String getExhibitHash() {
        return this.exhibitHash;
    }

    public String getTitleHtml() {
        return this.titleHtml;
    }

    public String getUrl() {
        return this.url;
    }

    public int getPositionForLogs() {
        return this.positionForLogs;
    }

    public long getDurationMsec() {
        return this.durationMsec;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here must match CREATOR.createFromParcel, which rebuilds the object
        // through the checking constructor.
        parcel.writeString(this.exhibitId);
        parcel.writeString(this.exhibitHash);
        parcel.writeString(this.titleHtml);
        parcel.writeString(this.url);
        parcel.writeInt(this.positionForLogs);
        parcel.writeLong(this.durationMsec);
    }

    public boolean equals(Object obj) {
        if (obj instanceof CellAudioData) {
            CellAudioData other = (CellAudioData)obj;
            // Compares all six fields, the same set hashCode uses.
            return Objects.equal(this.exhibitId, other.exhibitId) && Objects.equal(this.exhibitHash, other.exhibitHash) && Objects.equal(this.titleHtml, other.titleHtml) && Objects.equal(this.url, other.url) && this.positionForLogs == other.positionForLogs && this.durationMsec == other.durationMsec;
        }
        return false;
    }

    public int hashCode() {
        return Objects.hashCode(this.exhibitId, this.exhibitHash, this.titleHtml, this.url, this.positionForLogs, this.durationMsec);
    }
}
