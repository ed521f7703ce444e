/*
 * Serves Street View panoramas and thumbnails from offline data by handing each call to an offline
 * client. The app's location or pano data is converted to protos before the call, and the client's
 * futures are returned unchanged.
 */
package com.google.android.apps.cultural.content.provider;

import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.cultural.streetview.offline.OfflineStreetViewClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

/** Implementation of the {@link StreetViewImagerySource} based on offline data. */
public class OfflineStreetViewProvider implements StreetViewImagerySource {

  private final OfflineStreetViewClient offlineClient;

  public OfflineStreetViewProvider(OfflineStreetViewClient offlineStreetViewClient) {
    this.offlineClient = offlineStreetViewClient;
  }

  /**
   * The exhibit id and hash are ignored; the panorama is looked up only by the location proto.
   */
  @Override
  public ListenableFuture<cultural.mobile.Resource.StreetView> getStreetView(
      String exhibitId, String exhibitHash, StreetViewLocationData streetViewLocationData) {
    return offlineClient.getPanorama(streetViewLocationData.toProto());
  }

  @Override
  public ListenableFuture<byte[]> getStaticStreetView(PanoAssetData panoAssetData) {
    // The thumbnail is looked up by the pano asset's Street View data, converted to a proto.
    return offlineClient.getPanoramaThumbnail(panoAssetData.getStreetView().toProto());
  }
}
