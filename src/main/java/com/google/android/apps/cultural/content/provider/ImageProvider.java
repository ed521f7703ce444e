/*
 * Fetches image bytes for exhibits. Cover images come straight from DBSourcer, while plain and
 * microscope asset images go through ResourceProvider. Each asset lookup builds a DATA SourceEntry
 * keyed by exhibit id, hash and a per-asset resource name, with a serialized resource request, and
 * passes ResourceProvider.IDENTITY_STORE_FUNCTION as the store function. The two extract functions
 * parse a Resource and pull out the plain or microscope image data, giving null when the expected
 * part is missing.
 */
package com.google.android.apps.cultural.content.provider;

import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.sourcer.DBSourcer;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.SourceEntry.Type;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceResourceRequests;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.MicroscopeZoom;
import com.google.protos.micro.cultural.mobile.Resource;

/**
 * Exposes access to exhibit assets without exposing the underlying protobuf structure.
 *
 */
public class ImageProvider {
    /**
     * Every image entry here uses an empty locale.
     */
    private static final String LOCALE_EMPTY = "";
    private final ResourceProvider resourceProvider;
    private final DBSourcer dbSourcer;

    /**
     * Wraps getImage so ResourceProvider can call it as an extract function.
     */
    private static final ResourceProvider.ProtoFunction<byte[]> GET_IMAGE_BYTES_FUNCTION =
            new ResourceProvider.ProtoFunction<byte[]>() {
                @Override
                public byte[] extract(byte[] data) throws InvalidProtocolBufferMicroException {
                    return getImage(data);
                }
            };

    /**
     * Wraps getMicroscopeImage in the same way for microscope responses.
     */
    private static final ResourceProvider.ProtoFunction<byte[]> GET_MICROSCOPE_IMAGE_BYTES_FUNCTION =
            new ResourceProvider.ProtoFunction<byte[]>() {
                @Override
                public byte[] extract(byte[] data) throws InvalidProtocolBufferMicroException {
                    return getMicroscopeImage(data);
                }
            };

    public ImageProvider(DBSourcer dbSourcer, ResourceProvider dataProvider) {
        this.resourceProvider = dataProvider;
        this.dbSourcer = dbSourcer;
    }

    /**
     * Goes to DBSourcer directly, not through ResourceProvider. The entry has empty id and hash, a
     * name derived from exhibitId and no request bytes, and the future yields whatever DBSourcer
     * returns for it.
     */
    public ListenableFuture<byte[]> getExhibitCoverImage(String exhibitId) {
        SourceEntry sourceEntry = new SourceEntry(/* exhibitId= */ "", /* exhibitHash= */ "",
                LOCALE_EMPTY, ResourceNameBuilder.getExhibitCoverImageName(exhibitId),
                Type.DATA, /* data= */ null);

        return dbSourcer.get(sourceEntry);
    }

    /**
     * Unpacks the key into exhibit id, hash and asset id.
     */
    public ListenableFuture<byte[]> getAssetImage(ResourceKey resourceKey) {
        return getAssetImage(resourceKey.getExhibitId(),
                resourceKey.getExhibitHash(),
                resourceKey.getAssetId());
    }

    /**
     * The resource name depends on the asset id alone, while the request also carries exhibit id
     * and hash.
     */
    public ListenableFuture<byte[]> getAssetImage(String exhibitId, String exhibitHash,
            String assetId) {
        SourceEntry sourceEntry = new SourceEntry(exhibitId, exhibitHash,
                LOCALE_EMPTY, ResourceNameBuilder.getImageAssetName(assetId),
                Type.DATA,
                MobileServiceResourceRequests.forImage(exhibitId, exhibitHash, assetId).toByteArray());
        return resourceProvider.getData(
                sourceEntry,
                ResourceProvider.IDENTITY_STORE_FUNCTION,
                GET_IMAGE_BYTES_FUNCTION);
    }

    /**
     * Returns null when getResource yields null or the Resource lacks an image or image data;
     * otherwise returns the image data as a byte array.
     */
    private static byte[] getImage(byte[] data) throws InvalidProtocolBufferMicroException {
        Resource resource = ResourceProvider.getResource(data);
        return (resource != null && resource.hasImage() && resource.getImage().hasData())
                ? resource.getImage().getData().toByteArray() : null;
    }

    public ListenableFuture<byte[]> getMicroscopeImage(ResourceKey resourceKey,
            final MicroscopeZoom microscopeZoom) {
        return getMicroscopeImage(resourceKey.getExhibitId(),
                resourceKey.getExhibitHash(),
                resourceKey.getAssetId(),
                microscopeZoom);
    }

    /**
     * Follows the same path as getAssetImage, but both the name and the request include the zoom,
     * so each zoom level of an asset gets its own entry.
     */
    public ListenableFuture<byte[]> getMicroscopeImage(String exhibitId, String exhibitHash,
                                                       String assetId, final MicroscopeZoom microscopeZoom) {
        SourceEntry sourceEntry = new SourceEntry(exhibitId, exhibitHash,
                LOCALE_EMPTY, ResourceNameBuilder.getMicroscopeImageName(assetId, microscopeZoom),
                Type.DATA,
                MobileServiceResourceRequests.forMicroscopeImage(exhibitId, exhibitHash, assetId, microscopeZoom).toByteArray());
        return resourceProvider.getData(
                sourceEntry,
                ResourceProvider.IDENTITY_STORE_FUNCTION,
                GET_MICROSCOPE_IMAGE_BYTES_FUNCTION);
    }

    /**
     * Applies the same null rules as getImage, but to the microscope image part of the Resource.
     */
    private static byte[] getMicroscopeImage(byte[] data)
            throws InvalidProtocolBufferMicroException {
        Resource resource = ResourceProvider.getResource(data);
        return (resource != null && resource.hasMicroscopeImage() && resource.getMicroscopeImage().hasData())
                ? resource.getMicroscopeImage().getData().toByteArray() : null;
    }

}
