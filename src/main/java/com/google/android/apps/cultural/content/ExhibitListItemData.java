/*
 * Carries the fields one row of the exhibit list needs: id, hash, cover asset, title and
 * description HTML, share data and two flags. It is built from an ExhibitWithResource proto or
 * from that proto's serialized bytes, and passed between components as a Parcelable. The
 * byte-array function parses the bytes and marks the result offline, while the proto function
 * leaves offline false. Both go through the private create methods, which read the exhibit's
 * metadata through PropertyUtil. writeToParcel and CREATOR must keep the same field order.
 * Equality and hashing ignore the offline flag, so the same exhibit loaded online and offline
 * compares equal.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.apps.cultural.imported.ExhibitSchema;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;

import java.util.List;

/**
 * Holder for exhibit info shown in exhibit list item views.
 */
public class ExhibitListItemData implements Parcelable {
    private static final String TAG = "ci.ExhibitListItemData";

    /**
     * Returns null for bytes that fail to parse, so callers mapping a list of byte arrays must
     * expect null entries; offline is set only after a successful parse.
     */
    public static final Function<byte[], ExhibitListItemData> CREATE_OFFLINE_FROM_BYTE_ARRAY_FUNCTION =
            new Function<byte[], ExhibitListItemData>() {
                @Override
                public ExhibitListItemData apply(byte[] data) {
                    ExhibitListItemData item = ExhibitListItemData.create(data);
                    if (item != null) {
                        item.setOffline(true);
                    }
                    return item;
                }
            };

    /**
     * Items built this way are never marked offline, since create passes false for that flag.
     */
    public static final Function<cultural.mobile.ExhibitWithResource, ExhibitListItemData> CREATE_ONLINE_FROM_PROTO_FUNCTION =
            new Function<cultural.mobile.ExhibitWithResource, ExhibitListItemData>() {
                @Override
                public ExhibitListItemData apply(cultural.mobile.ExhibitWithResource exhibitWithResource) {
                    return ExhibitListItemData.create(exhibitWithResource);
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
     * mirrored in the other, or every later field is read from the wrong position.
     */
    public static final Creator<ExhibitListItemData> CREATOR = new Creator<ExhibitListItemData>() {
        public ExhibitListItemData createFromParcel(Parcel source) {
            // If the exhibit data contains an asset info, read it back into the object.
            cultural.AssetInfo assetInfo = null;
            // -1 is the marker writeToParcel writes when there is no asset info; any other value
            // is the byte length of the serialized proto.
            int len = source.readInt();
            if (len != -1) {
                byte[] byteArray = new byte[len];
                // The array must be allocated with the written length, because
                // Parcel.readByteArray rejects a destination whose size differs from the stored
                // array length.
                source.readByteArray(byteArray);
                try {
                    assetInfo = new cultural.AssetInfo();
                    assetInfo.mergeFrom(byteArray);
                } catch (InvalidProtocolBufferMicroException e) {
                    Log.e(TAG, "Invalid AssetInfo proto.", e);
                    // A corrupt asset proto aborts unparceling instead of yielding an item without
                    // a cover.
                    throw new RuntimeException(e);
                }
            }
            return new ExhibitListItemData(
                    source.readString(),
                    source.readString(),
                    assetInfo,
                    source.readString(),
                    source.readString(),
                    (ShareData) source.readParcelable(getClass().getClassLoader()),
                    source.readByte() != 0,
                    source.readByte() != 0);
        }

        public ExhibitListItemData[] newArray(int size) {
            return new ExhibitListItemData[size];
        }
    };

    /**
     * Maps an item to its exhibit id; a null item throws NullPointerException and a null id is
     * returned as null.
     */
    public static final Function<ExhibitListItemData, String> GET_ID_FUNCTION = new Function<ExhibitListItemData, String>() {
        @Override
        public String apply(ExhibitListItemData exhibitListItemData) {
            return exhibitListItemData.exhibitId;
        }
    };
    private final String exhibitId;
    private final String exhibitHash;
    private final cultural.AssetInfo assetInfo;
    private final String exhibitTitleHtml;
    private final String exhibitDescriptionHtml;
    private final ShareData shareData;
    private final boolean cardboardPlayback;
    /**
     * The only mutable field: changed after construction through setOffline and left out of equals
     * and hashCode.
     */
    private boolean offline;

    /**
     * Parses the byte array to a ExhibitListItemData
     * @param data the exhibit proto in bytes
     * @return the new object, or null if the bytes cannot be parsed
     */
    private static ExhibitListItemData create(byte[] data) {
        cultural.mobile.ExhibitWithResource exhibitWithResource =
                new cultural.mobile.ExhibitWithResource();
        try {
            // mergeFrom fills the fresh proto; malformed bytes are logged and turned into a null
            // result rather than an exception.
            exhibitWithResource.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            Log.e(TAG, "Error parsing protocol");
            return null;
        }
        return create(exhibitWithResource);
    }

    /**
     * Creates an ExhibitListItemData from a {@code ExhibitWithResource}.
     * @param exhibitWithResource the exhibit proto
     * @return the new object
     */
    private static ExhibitListItemData create(cultural.mobile.ExhibitWithResource exhibitWithResource) {
        cultural.Exhibit exhibit = exhibitWithResource.getExhibit();
        ShareData shareData = new ShareData(exhibit);
        // Reads the description HTML under the same key that MetadataData.getDescriptionHtml uses.
        String descriptionHtml = PropertyUtil.getTextHtml(exhibit.getMetadata(),
                926347890406108465L);

        // This flag later decides whether a row click calls startExhibitCardboard or startExhibit.
        boolean cardboardPlayback = PropertyUtil.getBooleanValue(exhibit.getMetadata(), ExhibitSchema.ENABLE_CARDBOARD_PLAYBACK_HASH);
        // Extract from panel the top level sections.
        int index = 0;
        ImmutableList.Builder<SectionData> sections = ImmutableList.builder();
        List<cultural.ExhibitPanel.Column> columns = exhibit.getPanel().getColumnList();
        for (cultural.ExhibitPanel.Column column : columns) {
            if (column.hasStopInfo()) {
                sections.add(new SectionData(column.getStopInfo(), index));
            }
            index++;
        }
        return new ExhibitListItemData(
                exhibit.getId(),
                PropertyUtil.getExhibitHash(exhibit),
                exhibit.getCoverAsset(),
                ExhibitData.getTitleHtml(exhibit) == null ? "" : ExhibitData.getTitleHtml(exhibit),
                descriptionHtml,
                shareData,
                false,
                cardboardPlayback);
    }

    /**
     * Public entry for items made outside the proto path; offline and cardboardPlayback both
     * default to false.
     */
    public ExhibitListItemData(String exhibitId, String exhibitHash, cultural.AssetInfo assetInfo,
                               String exhibitTitleHtml, String exhibitDescriptionHtml, ShareData shareData) {
        this(exhibitId, exhibitHash, assetInfo, exhibitTitleHtml, exhibitDescriptionHtml, shareData, false, false);
    }

    private ExhibitListItemData(String exhibitId, String exhibitHash, cultural.AssetInfo assetInfo,
                               String exhibitTitleHtml, String exhibitDescriptionHtml, ShareData shareData, boolean offline, boolean cardboardPlayback) {
        this.exhibitId = exhibitId;
        this.exhibitHash = exhibitHash;
        this.assetInfo = assetInfo;
        this.exhibitTitleHtml = exhibitTitleHtml;
        this.exhibitDescriptionHtml = exhibitDescriptionHtml;
        this.shareData = shareData;
        this.offline = offline;
        this.cardboardPlayback = cardboardPlayback;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public final String getExhibitId() {
        return exhibitId;
    }

    public final String getExhibitHash() {
        return exhibitHash;
    }

    public final cultural.AssetInfo getAssetInfo() {
        return assetInfo;
    }

    public final String getExhibitTitleHtml() {
        return exhibitTitleHtml;
    }

    public final ShareData getShareData() {
        return shareData;
    }

    public final String getExhibitDescriptionHtml() {
            return exhibitDescriptionHtml;
        }

    public boolean isCardboardExhibit() {
        return cardboardPlayback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Asset info is not Parcelable, so write it as a length-prefixed byte array
        // (-1 when absent).
        if (assetInfo != null) {
           // This explicit length goes before writeByteArray's own prefix so the reader can tell
           // absent (-1) from present before allocating a buffer.
           byte[] byteArray = assetInfo.toByteArray();
            parcel.writeInt(byteArray.length);
            parcel.writeByteArray(byteArray);
        } else {
            parcel.writeInt(-1);
        }
        parcel.writeString(exhibitId);
        parcel.writeString(exhibitHash);
        // Null title and description are written as empty strings, so an unparceled item never has
        // null in these two fields even if the original did.
        parcel.writeString(exhibitTitleHtml == null ? "" : exhibitTitleHtml);
        parcel.writeString(exhibitDescriptionHtml == null ? "" : exhibitDescriptionHtml);
        // Written with its class name, which CREATOR resolves through the class loader it passes
        // to readParcelable.
        parcel.writeParcelable(shareData, i);
        parcel.writeByte((byte) (offline ? 1 : 0));
        parcel.writeByte((byte) (cardboardPlayback ? 1 : 0));
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if (!(that instanceof ExhibitListItemData)) {
            return false;
        }

        ExhibitListItemData thatLi = (ExhibitListItemData) that;
        // offline is not compared, so two items differing only in that flag are equal; hashCode
        // uses the same seven fields to stay consistent with this.
        return Objects.equal(exhibitId, thatLi.exhibitId) &&
                Objects.equal(exhibitHash, thatLi.exhibitHash) &&
                Objects.equal(assetInfo, thatLi.assetInfo) &&
                Objects.equal(exhibitTitleHtml, thatLi.exhibitTitleHtml) &&
                Objects.equal(exhibitDescriptionHtml, thatLi.exhibitDescriptionHtml) &&
                Objects.equal(shareData, thatLi.shareData) &&
                Objects.equal(cardboardPlayback, thatLi.cardboardPlayback);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(exhibitId, exhibitHash, assetInfo, exhibitTitleHtml, exhibitDescriptionHtml, shareData, cardboardPlayback);

    }
}
