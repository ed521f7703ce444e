package com.google.android.apps.cultural.content.provider;

import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

/** Where Street View panoramas and their thumbnails come from: the server, or offline data. */
public interface StreetViewImagerySource {

  ListenableFuture<cultural.mobile.Resource.StreetView> getStreetView(
      String exhibitId, String exhibitHash, StreetViewLocationData streetViewLocationData);

  /** The image bytes of the panorama's static thumbnail. */
  ListenableFuture<byte[]> getStaticStreetView(PanoAssetData panoAssetData);
}
