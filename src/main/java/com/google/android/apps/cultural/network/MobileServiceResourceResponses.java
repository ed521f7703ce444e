/*
 * Inspects which optional resource items a GetResourceResponse carries. One method counts the
 * items that are set, out of seven kinds. The other returns the response code of the first set
 * item, checked in a fixed order.
 */
package com.google.android.apps.cultural.network;

import com.google.protos.micro.cultural.mobile.GetResourceResponse;
import com.google.protos.micro.cultural.mobile.Resource;

/** Reads the resource items of a resource response. */
final class MobileServiceResourceResponses {

  /** The number of resource items that the response carries. */
  static int getNumResourceResponses(GetResourceResponse response) {
    if (!response.hasResource()) {
      return 0;
    }
    Resource resource = response.getResource();
    // Each kind that is present adds one, so an image plus an audio item gives 2.
    return (resource.hasImage() ? 1 : 0)
        + (resource.hasAudio() ? 1 : 0)
        + (resource.hasStreetView() ? 1 : 0)
        + (resource.hasStaticStreetView() ? 1 : 0)
        + (resource.hasMicroscopeImage() ? 1 : 0)
        + (resource.hasMicroscopeImagePyramid() ? 1 : 0)
        + (resource.hasMicroscopeTile() ? 1 : 0);
  }

  /** The response code of the first resource item, or 2 (failure) without one. */
  static int getResponseSuccess(GetResourceResponse response) {
    // The fixed order is image, audio, Street View, static Street View, microscope image, pyramid,
    // then tile. It decides whose code is returned when several items are set.
    Resource resource = response.getResource();
    if (resource.hasImage()) {
      return resource.getImage().getResponseCode();
    } else if (resource.hasAudio()) {
      return resource.getAudio().getResponseCode();
    } else if (resource.hasStreetView()) {
      return resource.getStreetView().getResponseCode();
    } else if (resource.hasStaticStreetView()) {
      return resource.getStaticStreetView().getResponseCode();
    } else if (resource.hasMicroscopeImage()) {
      return resource.getMicroscopeImage().getResponseCode();
    } else if (resource.hasMicroscopeImagePyramid()) {
      return resource.getMicroscopeImagePyramid().getResponseCode();
    } else if (resource.hasMicroscopeTile()) {
      return resource.getMicroscopeTile().getResponseCode();
    }
    // Reached when none of the seven items is set, so the caller gets the failure code instead of
    // some default value.
    return 2;
  }

  private MobileServiceResourceResponses() {}
}
