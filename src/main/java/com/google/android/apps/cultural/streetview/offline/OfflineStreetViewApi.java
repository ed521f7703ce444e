package com.google.android.apps.cultural.streetview.offline;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

/**
 * Defines the client api for this library.
 */
public interface OfflineStreetViewApi {

  // Panorama and thumbnail status methods

  /**
   * Returns the number of panoramas of status {@link PanoramaStatus#VALID} in the database.
   */
  public int getOfflinePanoramaCount();
  /**
   * Returns the number of thumbnails of status {@link PanoramaStatus#VALID} in the database.
   */
  public int getOfflineThumbnailCount();
  /**
   * Returns {@link PanoramaStatus#VALID} if the panorama specified by the given parameters has
   * been prefetched and hasn't been invalidated via takedowns.
   */
  public PanoramaStatus getPanoramaStatus(String panoId);
  /**
   * Returns {@link PanoramaStatus#VALID} if a thumbnail exists for the given parameters in the
   * database and hasn't been taken down.
   */
  public PanoramaStatus getThumbnailStatus(
      String panoId, double latitude, double longitude, double heading);

  // Resource fetching methods

  /**
   * Attempts to fetch the panorama proto from the database. If the database
   * does not have the panorama, calls out to the network and attempts to fetch it.
   */
  public ListenableFuture<cultural.mobile.Resource.StreetView> getPanorama(
      cultural.StreetViewLocation location);
  /**
   * Attempts to fetch the thumbnail from the database. If the database
   * does not have it, calls out to the network and attempts to fetch it.
   */
  public ListenableFuture<byte[]> getPanoramaThumbnail(cultural.StreetViewLocation location);

  // Resource deletion methods

  /**
   * Deletes the specified panorama.
   */
  public void deletePanorama(String panoId);
  /**
   * Deletes the specified thumbnail.
   */
  public void deleteThumbnail(String panoId, double latitude, double longitude, double heading);
}
