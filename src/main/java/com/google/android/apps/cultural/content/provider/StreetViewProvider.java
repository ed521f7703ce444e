/*
 * Fetches two kinds of per-exhibit Street View content: panorama data as a StreetView proto, and
 * static Street View image bytes. Each public method builds a SourceEntry holding a serialized
 * request and passes it to ResourceProvider.getData, which reads the local DB first and falls back
 * to the network. The ProtoFunctions unwrap network response bodies. STORE_FUNCTION converts
 * StreetView protos to and from their stored bytes, while static image bytes are stored unchanged.
 * Calls must run on the provider thread.
 */
package com.google.android.apps.cultural.content.provider;

import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.cultural.content.provider.ResourceProvider.BaseStoreFunction;
import com.google.android.apps.cultural.content.provider.ResourceProvider.ProtoFunction;
import com.google.android.apps.cultural.content.provider.ResourceProvider.StoreFunction;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceResourceRequests;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.MobileRequest.RequestBody;
import com.google.protos.micro.cultural.mobile.Resource;

import javax.annotation.Nullable;

/** Class that handles retrieving and caching StreetView resources. */
public class StreetViewProvider implements StreetViewImagerySource {
  public static final String TAG = "ci.StreetViewProvider";
  /**
   * Applied only to network responses; when it returns null, the request fails with an IOException
   * and nothing is written to the local DB.
   */
  private static final ProtoFunction<Resource.StreetView> GET_STREET_VIEW_FUNCTION =
      new ProtoFunction<Resource.StreetView>() {
        @Override
        public Resource.StreetView extract(@Nullable byte[] data)
            throws InvalidProtocolBufferMicroException {
          return getStreetView(data);
        }
      };
  /**
   * Returns the static image payload itself, and IDENTITY_STORE_FUNCTION stores that as-is, so a
   * later cache hit gives back the image bytes rather than the response envelope.
   */
  private static final ProtoFunction<byte[]> GET_STATIC_STREET_VIEW_BYTES_FUNCTION =
      new ProtoFunction<byte[]>() {
        @Override
        public byte[] extract(@Nullable byte[] data) throws InvalidProtocolBufferMicroException {
          return getStaticStreetView(data);
        }
      };

  private static final StoreFunction<Resource.StreetView> STORE_FUNCTION =
      new BaseStoreFunction<Resource.StreetView>() {
        @Override
        public byte[] toBytes(@Nullable Resource.StreetView streetView) {
          SharedExtraPreconditions.checkProviderThread();
          // streetView is non-null here because toSourceEntry is only reached after extract
          // returned a non-null proto.
          return streetView.toByteArray();
        }

        @Override
        @Nullable
        public Resource.StreetView fromBytes(@Nullable byte[] file) {
          SharedExtraPreconditions.checkProviderThread();
          try {
            Resource.StreetView streetView = new Resource.StreetView();
            streetView.mergeFrom(file);
            return streetView;
          } catch (InvalidProtocolBufferMicroException e) {
            // Unparseable stored bytes become a successful null result from getData; no network
            // refetch happens.
            return null;
          }
        }
      };

  private final ResourceProvider resourceProvider;

  public StreetViewProvider(ResourceProvider resourceProvider) {
    this.resourceProvider = resourceProvider;
  }

  /** Retrieves the StreetView data for the given resource. */
  public ListenableFuture<Resource.StreetView> getStreetView(final ResourceKey resourceKey,
      final StreetViewLocationData streetViewLocationData) {
    SharedExtraPreconditions.checkProviderThread();
    Preconditions.checkNotNull(resourceKey);
    Preconditions.checkNotNull(streetViewLocationData);
    // Unpacks the key into the overload that the StreetViewImagerySource interface declares.
    return getStreetView(
        resourceKey.getExhibitId(), resourceKey.getExhibitHash(), streetViewLocationData);
  }

  @Override
  public ListenableFuture<Resource.StreetView> getStreetView(String exhibitId, String exhibitHash,
      StreetViewLocationData streetViewLocationData) {
    SharedExtraPreconditions.checkProviderThread();

    RequestBody requestBody = MobileServiceResourceRequests.forStreetView(
        exhibitId, exhibitHash, streetViewLocationData.toProto());
    // exhibitId and exhibitHash also pick the download tracker in ResourceProvider, so a duplicate
    // request for the same entry can reuse one in-flight download.
    SourceEntry sourceEntry = new SourceEntry(exhibitId, exhibitHash, "",
        ResourceNameBuilder.getStreetviewPanoName(streetViewLocationData), SourceEntry.Type.DATA,
        requestBody.toByteArray());
    return resourceProvider.getData(sourceEntry, STORE_FUNCTION, GET_STREET_VIEW_FUNCTION);
  }

  @Nullable
  private static Resource.StreetView getStreetView(@Nullable byte[] bytes)
      throws InvalidProtocolBufferMicroException {
    SharedExtraPreconditions.checkProviderThread();
    Resource resource = ResourceProvider.getResource(bytes);
    // Null when the body has no resource or the resource has no StreetView field; for example, a
    // static-view-only resource yields null.
    return resource == null || !resource.hasStreetView() ? null : resource.getStreetView();
  }

  @Override
  public ListenableFuture<byte[]> getStaticStreetView(PanoAssetData panoAssetData) {
    // This method does no thread check of its own; getData performs it before any DB or network
    // call.
    SourceEntry streetViewSourceEntry = new SourceEntry(
        panoAssetData.getResourceKey().getExhibitId(), panoAssetData.getResourceKey().getExhibitHash(),
        "", ResourceNameBuilder.getStaticStreetViewName(panoAssetData.getStreetView()),
        SourceEntry.Type.DATA,
        MobileServiceResourceRequests.forStaticStreetView(
            panoAssetData.getResourceKey().getExhibitId(),
            panoAssetData.getResourceKey().getExhibitHash(),
            panoAssetData.getStreetView().toProto()).toByteArray());
    return resourceProvider.getData(streetViewSourceEntry, ResourceProvider.IDENTITY_STORE_FUNCTION,
        GET_STATIC_STREET_VIEW_BYTES_FUNCTION);
  }

  @Nullable
  private static byte[] getStaticStreetView(@Nullable byte[] bytes)
      throws InvalidProtocolBufferMicroException {
    Resource resource = ResourceProvider.getResource(bytes);
    // A missing resource, a missing static view, or a view without data each gives null, which
    // fails the request instead of caching empty bytes.
    return resource == null || !resource.hasStaticStreetView()
        || !resource.getStaticStreetView().hasData()
        ? null : resource.getStaticStreetView().getData().toByteArray();
  }
}
