/*
 * Assembles an ExhibitData from the exhibit proto and its loaded assets, property specs and
 * entities. build first turns the raw collections into lookup maps and a filtered, sorted property
 * list. It then hands the asset map and property list to ColumnDataListBuilder for the columns,
 * and the asset map to AssetDataBuilder for the exhibit cover; the asset map must exist before
 * either call. The results, together with a ShareData, go into the ExhibitData constructor.
 */
package com.google.android.apps.cultural.content.builder;

import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.PropertyData;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.micro.cultural;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Builds an immutable {@link ExhibitData} from multiple Protocol Buffers.
 */
public class ExhibitDataBuilder {

    private static final String TAG = "ci.ExhibitDataBuilder";
    private static final boolean DEBUG = false;

    public static ExhibitData build(
            cultural.Exhibit exhibit,
            Collection<cultural.Asset> assets,
            List<cultural.Schema.PropertySpec> propertySpecs,
            List<cultural.Entity> entities,
            boolean myExhibit
    ) {
        // Null inputs fail here with NullPointerException before any map is built; myExhibit is
        // passed through unchanged.
        Preconditions.checkNotNull(exhibit);
        Preconditions.checkNotNull(assets);
        Preconditions.checkNotNull(propertySpecs);
        Preconditions.checkNotNull(entities);

        Map<String, cultural.Asset> assetsMap = createAssetMaps(exhibit, assets);
        Map<String, cultural.Entity> entitiesMap = createEntityMaps(entities);
        List<PropertyData> propertyData = createPropertyData(propertySpecs);
        List<ColumnData> columnDataList = ColumnDataListBuilder.createColumnDatas(
                exhibit, assetsMap, propertyData);
        AssetData coverAssetData = createExhibitCoverData(exhibit, assetsMap);

        ShareData shareData = new ShareData(exhibit);
        return new ExhibitData(
                exhibit, coverAssetData, columnDataList, assetsMap,
                propertySpecs, entitiesMap, shareData, myExhibit);
    }

    private static Map<String, cultural.Asset> createAssetMaps(
            cultural.Exhibit exhibit,
            Collection<cultural.Asset> assets
    ) {
        Map<String, cultural.Asset> assetsMap = Maps.newHashMap();
        // Assets embedded in the exhibit extension go in first and the separately passed assets
        // second, so on a duplicate id the passed asset overwrites the embedded one.
        if (exhibit.hasExhibitExtension()) {
            cultural.frontend.common.ExhibitExtension exhibitExtension = exhibit.getExhibitExtension();
            for (cultural.Asset asset : exhibitExtension.getAssetList()) {
                assetsMap.put(asset.getId(), asset);
            }
        }

        for (cultural.Asset asset : assets) {
            assetsMap.put(asset.getId(), asset);
        }

        return assetsMap;
    }

    private static Map<String, cultural.Entity> createEntityMaps(Collection<cultural.Entity> entities) {
        Map<String, cultural.Entity> entitiesMap = Maps.newHashMap();
        if (entities != null) {
            for (cultural.Entity entity : entities) {
                // Keyed by mid; a later entity with the same mid replaces an earlier one.
                entitiesMap.put(entity.getMid(), entity);
            }
        }
        return entitiesMap;
    }

    // Extracts the properties that have a display name and a positive display score,
    // sorted by display score.
    private static List<PropertyData> createPropertyData(
            List<cultural.Schema.PropertySpec> propertySpecs) {
        List<PropertyData> list = Lists.newLinkedList();
        for (cultural.Schema.PropertySpec spec : propertySpecs) {
            if (spec.hasDisplayName() && spec.getDisplayScore() > 0) {
                // Every target starts enabled, and a property is removed only from the targets
                // whose exclusion set contains its schema key hash; e.g. a hash listed only for
                // assets keeps ENTITY.
                EnumSet<PropertyData.Target> targetSet =
                        EnumSet.allOf(PropertyData.Target.class);
                if (PropertyData.EXCLUDED_PROPERTIES_FOR_ASSET.contains(spec.getSchemaKeyHash())) {
                    targetSet.remove(PropertyData.Target.ASSET);
                }
                if (PropertyData.EXCLUDED_PROPERTIES_FOR_ENTITY.contains(spec.getSchemaKeyHash())) {
                    targetSet.remove(PropertyData.Target.ENTITY);
                }
                list.add(new PropertyData(spec, targetSet));
            }
        }
        Collections.sort(list, PropertyData.DISPLAY_SCORE_COMPARATOR);
        // The sorted result is copied into an immutable list, so callers cannot reorder or change
        // it.
        return ImmutableList.copyOf(list);
    }

    /**
     * Returns null if the cover refers to an asset that does not exist and has no street view.
     */
    private static AssetData createExhibitCoverData(
            cultural.Exhibit exhibit,
            Map<String, cultural.Asset> assetsMap
    ) {
        // A cover whose asset id is missing from assetsMap passes a null asset, which
        // createCoverAssetData turns into a pano if the cover info has street view, or else into
        // null with an error logged.
        return AssetDataBuilder.createCoverAssetData(
                exhibit.getId(), PropertyUtil.getExhibitHash(exhibit), exhibit.getCoverAsset(),
                assetsMap.get(exhibit.getCoverAsset().getAssetId()));

    }
}
