/*
 * Fetches the tile layout (TileInfo) of a microscope image pyramid through ResourceProvider. A
 * lookup builds a DATA SourceEntry named after the image URL and carrying a pyramid request.
 * DATA_FUNCTION pulls the TileInfo out of the Resource response, and STORE_FUNCTION serializes
 * that TileInfo for storage and parses it back.
 */
package com.google.android.apps.cultural.content.provider;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.SourceEntry.Type;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceResourceRequests;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.Resource;
import com.google.protos.micro.cultural.mobile.TileInfo;

/**
 * Handles access to image pyramids.
 *
 */
public class ImagePyramidProvider {
    private static final String LOCALE_EMPTY = "";
    private final ResourceProvider resourceProvider;

    /**
     * Only the TileInfo bytes are stored, not the whole Resource, so fromBytes parses the stored
     * value as a bare TileInfo.
     */
    private static final ResourceProvider.StoreFunction<TileInfo> STORE_FUNCTION =
            new ResourceProvider.BaseStoreFunction<TileInfo>() {
                @Override
                public byte[] toBytes(TileInfo exhibitWithResource) {
                    return exhibitWithResource.toByteArray();
                }

                @Override
                public TileInfo fromBytes(byte[] data) throws Exception {
                    TileInfo tileInfo = new TileInfo();
                    tileInfo.mergeFrom(data);
                    return tileInfo;
                }
            };

    /**
     * Must run on the provider thread, and returns null when getResource yields null or the
     * Resource has no microscope image pyramid.
     */
    private static final ResourceProvider.ProtoFunction<TileInfo> DATA_FUNCTION =
            new ResourceProvider.ProtoFunction<TileInfo>() {
                @Override
                public TileInfo extract(byte[] bytes)
                        throws InvalidProtocolBufferMicroException {
                    SharedExtraPreconditions.checkProviderThread();
                    Resource resource = ResourceProvider.getResource(bytes);
                    return (resource != null && resource.hasMicroscopeImagePyramid())
                            ? resource.getMicroscopeImagePyramid().getTileInfo() : null;
                }
            };

    /**
     * The provider must be non-null.
     */
    public ImagePyramidProvider(ResourceProvider dataProvider) {
        checkNotNull(dataProvider);
        this.resourceProvider = dataProvider;
    }

    /**
     * Takes the exhibit id and hash from the asset's resource key and the URL from the asset data
     * itself.
     */
    public ListenableFuture<TileInfo> getAssetImagePyramid(MicroscopeZoomAssetData imageAssetData) {
        checkNotNull(imageAssetData);
        ResourceKey resource = imageAssetData.getResourceKey();
        return getAssetImagePyramid(resource.getExhibitId(), resource.getExhibitHash(),
                imageAssetData.getImageUrl());
    }

    public ListenableFuture<TileInfo> getAssetImagePyramid(String exhibitId, String exhibitHash,
            String imageUrl) {

        // All three arguments must be non-null and non-empty. For example, an empty hash throws
        // IllegalArgumentException before any lookup starts.
        checkArgument(!Strings.isNullOrEmpty(exhibitId));
        checkArgument(!Strings.isNullOrEmpty(exhibitHash));
        checkArgument(!Strings.isNullOrEmpty(imageUrl));
        // The resource name depends only on imageUrl, while the request also carries exhibit id
        // and hash.
        SourceEntry sourceEntry = new SourceEntry(exhibitId, exhibitHash, LOCALE_EMPTY,
                ResourceNameBuilder.getImagePyramidName(imageUrl), Type.DATA,
                MobileServiceResourceRequests.forMicroscopePyramid(exhibitId, exhibitHash, imageUrl).toByteArray());
        return resourceProvider.getData(sourceEntry, STORE_FUNCTION, DATA_FUNCTION);
    }
}
