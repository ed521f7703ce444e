/*
 * Wraps one exhibit's protos and its per-page column list, and maps between three kinds of index
 * over that list. Pager indexes count pages. Column indexes expand each immersive microscope-zoom
 * page into its immersive columns. Stop indexes count tour-stop pages. pagerToColumnIndex,
 * columnIndexToPagerPosition and columnIndexWithinInPaintingIndex all walk columnData from the
 * start with the same page-size rule, so they stay consistent with each other and with
 * exhibitSize. Parcelling writes only the protos and the ownership flag, and CREATOR rebuilds the
 * rest through ExhibitDataBuilder.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.cultural.content.builder.ExhibitDataBuilder;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;

import java.util.List;
import java.util.Map;

/**
 * Holds the data for an exhibit being displayed.
 */
public class ExhibitData implements Parcelable {
    public static final int POSITION_UNDEFINED = 0;
    private static final String TAG = "content.ExhibitData";

    private final cultural.Exhibit exhibit;
    private final AssetData cover;
    /**
     * Pages in pager order; a page that is an immersive MicroscopeZoomAssetData counts as as many
     * columns as it has immersive columns, any other page as one.
     */
    private final List<? extends ColumnData> columnData;
    /**
     * Total column count, fixed at construction; with page sizes [1, 3, 1] it is 5.
     */
    private final int exhibitSize;
    private final Map<String, cultural.Asset> assetMap;
    private final List<cultural.Schema.PropertySpec> propertySpecList;
    private final Map<String, cultural.Entity> entityMap;
    // True if this is an exhibit of the current user.
    private final boolean myExhibit;
    private final ShareData shareData;

    public ExhibitData(
            cultural.Exhibit exhibit,
            AssetData cover,
            List<ColumnData> columnData,
            Map<String, cultural.Asset> assetMap,
            List<cultural.Schema.PropertySpec> propertySpecList,
            Map<String, cultural.Entity> entityMap,
            ShareData shareData,
            boolean myExhibit) {
        this.exhibit = exhibit;
        this.cover = cover;
        this.columnData = columnData;
        this.assetMap = assetMap;
        this.propertySpecList = propertySpecList;
        this.entityMap = entityMap;
        this.shareData = shareData;
        this.myExhibit = myExhibit;
        // Needs columnData assigned first, since pagerToColumnIndex reads the field; passing the
        // page count sums every page's size.
        exhibitSize = pagerToColumnIndex(columnData.size());
    }

    public boolean hasLocation() {
        // Only pages accepted by IS_TOUR_STOP_COVER are checked, and the first one with a location
        // ends the scan.
        for (AssetColumnData stop : getStops()) {
            if (stop.getSectionData().hasLocation()) {
                return true;
            }
        }
        return false;
    }

    public ShareData getShareData() {
        return shareData;
    }

    public AssetData getCoverAssetData() {
        return cover;
    }

    public String getId() {
        return exhibit.getId();
    }

    public String getHash() {
        return PropertyUtil.getExhibitHash(exhibit);
    }

    public String getTitleHtml() {
        return getTitleHtml(exhibit);
    }

    public static String getTitleHtml(cultural.Exhibit exhibit) {
        return PropertyUtil.getTextHtml(exhibit.getMetadata(), 3274819640417427471L);
    }

    public List<AssetColumnData> getStops() {
        ImmutableList.Builder<AssetColumnData> builder = ImmutableList.builder();
        // The cast relies on IS_TOUR_STOP_COVER accepting only AssetColumnData entries.
        for (ColumnData c : Iterables.filter(columnData, AssetColumnData.IS_TOUR_STOP_COVER)) {
            builder.add((AssetColumnData) c);
        }
        return builder.build();
    }

    public List<? extends ColumnData> getColumnData() {
        return columnData;
    }

    /**
     * Counts AssetColumnData pages with non-null section data; stop 0 is the first such page, and
     * its pager index is converted to a column index. An out-of-range stop falls back to column 0.
     */
    public int stopIndexToColumnIndex(int stopIndex) {
        int stopCount = 0;
        for (int i = 0; i < columnData.size(); i++) {
            if (columnData.get(i) instanceof AssetColumnData
                    && ((AssetColumnData) columnData.get(i)).getSectionData() != null) {
                stopCount++;
                if (stopCount > stopIndex) {
                    return pagerToColumnIndex(i);
                }
            }
        }
        return 0;
    }

    /**
     * Translates the (potentially lower-cardinality) pager index into our consistent column index.
     * Note that presently the pager index might be lower-cardinality if a paginated asset moves
     * into immersive mode.
     *
     * @param pagerIndex Pager index to translate into a column index.
     * @return Column index corresponding to the provided pager index.
     */
    public int pagerToColumnIndex(int pagerIndex) {
        int columnIndex = 0;
        // Sums the sizes of the pages before pagerIndex; with sizes [1, 3, 1], pager index 2 gives
        // 1 + 3 = 4.
        for (int curPagerIndex = 0; curPagerIndex < pagerIndex; ++curPagerIndex) {
            int size = 1;
            if (columnData.get(curPagerIndex) instanceof AssetColumnData) {
                AssetColumnData assetColumnData = (AssetColumnData) columnData.get(curPagerIndex);
                if (assetColumnData.isImmersive() &&
                        assetColumnData.getAssetData() instanceof MicroscopeZoomAssetData) {
                    size = ((MicroscopeZoomAssetData)(assetColumnData.getAssetData())).getImmersiveColumns().size();
                }
            }
            columnIndex += size;
        }
        return columnIndex;
    }

    /**
     * Translates the (consistent) column index into a (potentially lower-cardinality) pager index
     * and a position within an immersive that is currently collapsed.
     *
     * Note that presently the pager index might be lower-cardinality if a paginated asset moves
     * into immersive mode.
     *
     * @param columnIndex Column index to translate into a pager position.
     * @return Pager position corresponding to the provided column index.
     */
    public PagerPosition columnIndexToPagerPosition(int columnIndex) {
        int pagerIndex = 0;
        int immersiveOffset = 0;
        // Subtracts page sizes until the index is used up; a page is only stepped past when the
        // index stays non-negative. Example with sizes [1, 3, 1] and column 2: page 0 leaves 1 and
        // moves to page 1, page 1 leaves -2 and stays, giving offset 3 + (-2) = 1, so the result
        // is (1, 1).
        while (columnIndex > 0) {
            int size = 1;
            if (columnData.get(pagerIndex) instanceof AssetColumnData) {
                AssetColumnData assetColumnData = (AssetColumnData) columnData.get(pagerIndex);
                if (assetColumnData.isImmersive() &&
                        assetColumnData.getAssetData() instanceof MicroscopeZoomAssetData) {
                    size = ((MicroscopeZoomAssetData) (assetColumnData.getAssetData())).getImmersiveColumns().size();
                }
            }
            columnIndex -= size;
            if (columnIndex >= 0) {
                pagerIndex++;
            }
            // Remembers the last page's size so that a negative remainder can be turned back into
            // an offset inside that page.
            immersiveOffset = size;
        }
        // Landing exactly on a page start, as column 4 does with (2, 0), means no offset inside an
        // immersive page.
        if (columnIndex == 0) {
            immersiveOffset = 0;
        } else {
            immersiveOffset += columnIndex;
        }
        return new PagerPosition(pagerIndex, immersiveOffset);
    }

    /**
     * Gets the index corresponding to the columnIndex within an immersive painting
     *
     * @param columnIndex Global column index.
     * @return Index within the currently active painting.
     */
    public int columnIndexWithinInPaintingIndex(int columnIndex) {
        int pagerIndex = 0;
        // Returns the remainder once it falls inside a page. With sizes [1, 3, 1], column 2 gives
        // 1. A column that starts a page exactly exits the loop and gives 0.
        while (columnIndex > 0) {
            int size = 1;
            if (columnData.get(pagerIndex) instanceof AssetColumnData) {
                AssetColumnData assetColumnData = (AssetColumnData) columnData.get(pagerIndex);
                if (assetColumnData.isImmersive() &&
                        assetColumnData.getAssetData() instanceof MicroscopeZoomAssetData) {
                    size = ((MicroscopeZoomAssetData) (assetColumnData.getAssetData())).getImmersiveColumns().size();
                }
            }
            if (columnIndex < size) {
                return columnIndex;
            }
            columnIndex -= size;
            pagerIndex++;
        }
        return 0;
    }

    public boolean isMyExhibit() {
        return myExhibit;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only cover, exhibit proto and assetMap; columns, specs,
        // entities, share data and the ownership flag are ignored.
        return this == o || o instanceof ExhibitData
                && Objects.equal(this.cover, ((ExhibitData) o).cover)
                && Objects.equal(this.exhibit, ((ExhibitData) o).exhibit)
                && Objects.equal(this.assetMap, ((ExhibitData) o).assetMap);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(cover, exhibit, assetMap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each proto is written as its own length followed by its bytes. The reader uses the
        // length to size the array it passes to readByteArray. The write order here must match the
        // read order in CREATOR.
        byte[] b = exhibit.toByteArray();
        dest.writeInt(b.length);
        dest.writeByteArray(b);

        int assetCount = assetMap.size();
        dest.writeInt(assetCount);
        // Asset map values are written in the map's iteration order, and CREATOR reads them back
        // as a list.
        for (cultural.Asset asset : assetMap.values()) {
            b = asset.toByteArray();
            dest.writeInt(b.length);
            dest.writeByteArray(b);
        }

        int propertySpecCount = propertySpecList.size();
        dest.writeInt(propertySpecCount);
        for (cultural.Schema.PropertySpec propertySpec : propertySpecList) {
            b = propertySpec.toByteArray();
            dest.writeInt(b.length);
            dest.writeByteArray(b);
        }

        int entityCount = entityMap.size();
        dest.writeInt(entityCount);
        for (cultural.Entity entity : entityMap.values()) {
            b = entity.toByteArray();
            dest.writeInt(b.length);
            dest.writeByteArray(b);
        }

        // Written as a one-element array, so the reader must supply an array of exactly one
        // element.
        dest.writeBooleanArray(new boolean[] {myExhibit});
    }

    public static final Parcelable.Creator<ExhibitData> CREATOR =
            new Parcelable.Creator<ExhibitData>() {
        @Override
        public ExhibitData createFromParcel(Parcel source) {
            // Each section reads a count, then length-prefixed protos. Any proto that fails to
            // parse is logged, and the whole read returns null instead of a partial exhibit.
            int length = source.readInt();
            byte[] b = new byte[length];
            source.readByteArray(b);
            cultural.Exhibit exhibit = new cultural.Exhibit();
            try {
                exhibit.mergeFrom(b);
            } catch (InvalidProtocolBufferMicroException e) {
                android.util.Log.e(TAG, "Exception while reading proto from parcel: ", e);
                return null;
            }
            ImmutableList.Builder<cultural.Asset> assets = ImmutableList.builder();
            int assetCount = source.readInt();
            for (int i = 0; i < assetCount; i++) {
                length = source.readInt();
                b = new byte[length];
                source.readByteArray(b);
                cultural.Asset asset = new cultural.Asset();
                try {
                    asset.mergeFrom(b);
                } catch (InvalidProtocolBufferMicroException e) {
                    android.util.Log.e(TAG, "Exception while reading proto from parcel: ", e);
                    return null;
                }
                assets.add(asset);
            }

            ImmutableList.Builder<cultural.Schema.PropertySpec> propertySpecList = ImmutableList.builder();
            int propertySpecCount = source.readInt();
            for (int i = 0; i < propertySpecCount; i++) {
                length = source.readInt();
                b = new byte[length];
                source.readByteArray(b);
                cultural.Schema.PropertySpec propertySpec = new cultural.Schema.PropertySpec();
                try {
                    propertySpec.mergeFrom(b);
                } catch (InvalidProtocolBufferMicroException e) {
                    android.util.Log.e(TAG, "Exception while reading property spec proto from parcel: ", e);
                    return null;
                }
                propertySpecList.add(propertySpec);
            }

            ImmutableList.Builder<cultural.Entity> entityList = ImmutableList.builder();
            int entityCount = source.readInt();
            for (int i = 0; i < entityCount; i++) {
                length = source.readInt();
                b = new byte[length];
                source.readByteArray(b);
                cultural.Entity entity = new cultural.Entity();
                try {
                    entity.mergeFrom(b);
                } catch (InvalidProtocolBufferMicroException e) {
                    android.util.Log.e(TAG, "Exception while reading entity proto from parcel: ", e);
                    return null;
                }
                entityList.add(entity);
            }

            boolean[] myExhibit = new boolean[] {false};
            source.readBooleanArray(myExhibit);

            // Cover, columns and share data are not in the parcel; they come from
            // ExhibitDataBuilder using the decoded protos.
            return ExhibitDataBuilder.build(exhibit, assets.build(), propertySpecList.build(), entityList.build(),
                    myExhibit[0]);
        }

        @Override
        public ExhibitData[] newArray(int size) {
            return new ExhibitData[size];
        }
    };

    public int getExhibitSize() {
        return exhibitSize;
    }

    public ColumnData getColumnDataForIndex(int columnIndex) {
        // Example with sizes [1, 3, 1] and column 2: the position is page 1, offset 1. If page 1
        // is an immersive microscope zoom, its immersive column 1 is returned rather than the page
        // itself.
        PagerPosition pagerPosition = columnIndexToPagerPosition(columnIndex);
        ColumnData pageData = columnData.get(pagerPosition.getPageIndex());
        if (pageData instanceof AssetColumnData &&
                ((AssetColumnData) pageData).isImmersive()) {
            AssetData detailData = ((AssetColumnData)pageData).getAssetData();
            if (detailData instanceof MicroscopeZoomAssetData) {
                pageData = (ColumnData) ((MicroscopeZoomAssetData) detailData).getImmersiveColumns()
                        .get(pagerPosition.getImmersiveOffset());
            }
        }
        return pageData;
    }
}
