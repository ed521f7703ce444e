package com.google.android.apps.cultural.content.builder;

import android.util.Log;

import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.MicroscopeZoomExpansion;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.protos.micro.cultural;

import java.util.List;

/**
 * Builder for {@link AssetData} instances.
 */
public class AssetDataBuilder {

    private static final String TAG = "ci.AssetDataBuilder";

    /**
     * Creates AssetData, could return null if there is no asset.
     * Throws IllegalArgumentException on various unsupported asset types.
     */
    public static AssetData createAssetData(
            String exhibitId,
            String exhibitHash,
            cultural.AssetInfo assetInfo,
            cultural.Asset asset,
            List<cultural.StreetViewAnnotation> streetViewAnnotations
    ) {
        // exhibitId, exhibitHash and assetInfo must be non-null, but asset may be null; a null
        // asset yields a pano built from the street view in assetInfo, or null.
        Preconditions.checkNotNull(exhibitId);
        Preconditions.checkNotNull(exhibitHash);
        Preconditions.checkNotNull(assetInfo);

        return createAssetDataInternal(
                exhibitId, exhibitHash, assetInfo, asset, streetViewAnnotations);
    }

    /**
     * Creates asset data for an exhibit/tour stop cover.
     */
    public static AssetData createCoverAssetData(
            String exhibitId,
            String exhibitHash,
            cultural.AssetInfo assetInfo,
            cultural.Asset asset
    ) {
        // No null checks here: assetInfo may be null when a tour stop has no cover, and the result
        // is then null.
        AssetData coverAssetData = createAssetDataInternal(
                exhibitId, exhibitHash, assetInfo, asset, null /* No streetViewAnnotations */);
        if (coverAssetData == null) {
            Log.e(TAG, "Missing cover; no pano view or asset");
        }
        return coverAssetData;
    }

    /**
     * Real implementation of createAssetData or createCoverAssetData. If there is no actual asset
     * in the column, but a pano view is present, then the pano view will be returned (useful for
     * covers). Otherwise, we check for the type of the asset, and return an appropriate
     * instance of AssetData that is capable to display the information specified by the asset.
     */
    private static AssetData createAssetDataInternal(
            String exhibitId,
            String exhibitHash,
            cultural.AssetInfo assetInfo,
            cultural.Asset asset,
            List<cultural.StreetViewAnnotation> streetViewAnnotations
    ) {
        // Without an asset, only a street view on assetInfo gives something to show; assetInfo can
        // be null only on the cover path.
        if (asset == null) {
            if (assetInfo != null && assetInfo.hasStreetView()) {
                return PanoAssetData.createPanoAssetData(exhibitId, exhibitHash, assetInfo,
                        null /* no asset */,
                        streetViewAnnotations);
            } else {
                return null;
            }
        }

        // Past this point assetInfo is dereferenced or passed on, so it must be non-null whenever
        // asset is non-null.
        switch (asset.getType()) {
            case 1: // Microscope zoom image
                cultural.MicroscopeZoom zoomData;
                // Without a zoom region in assetInfo, the whole image is shown.
                if (assetInfo.hasMicroscopeZoom()) {
                    zoomData = MicroscopeZoomExpansion.expand(
                            assetInfo.getMicroscopeZoom(), asset.getImageWidth(),
                            asset.getImageHeight());
                } else {
                    zoomData = MicroscopeZoomAssetData.createMicroscopeZoomForFullImage();
                }
                return new MicroscopeZoomAssetData(
                        exhibitId,
                        exhibitHash,
                        asset.getId(),
                        asset.getImageUrl(),
                        zoomData,
                        asset.getIsSecured(),
                        ImmutableList.<AssetColumnData>of() /* No sections passed here */);
            case 2: // Video
                return new VideoAssetData(exhibitId, exhibitHash, assetInfo, asset);
            case 7: // Pano
                return PanoAssetData.createPanoAssetData(
                        exhibitId, exhibitHash, assetInfo, asset, streetViewAnnotations);
            // Any other type code throws, and the exception aborts building the whole column list
            // or cover.
            default:
                throw new IllegalArgumentException("Unknown asset type [" + asset.getType() + "]");
        }
    }

}
