package com.google.android.apps.cultural.network;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.micro.cultural.MicroscopeZoom;
import com.google.protos.micro.cultural.StreetViewLocation;
import com.google.protos.micro.cultural.mobile.GetResourceRequest;
import com.google.protos.micro.cultural.mobile.MobileRequest;

/** Builder for GetResourceRequest instances. */
public class MobileServiceResourceRequests {

  /**
   * Throws NullPointerException on a null id or hash; empty strings pass through unchanged. Every
   * exhibit-scoped request below starts from this base.
   */
  public static GetResourceRequest createBaseResourceRequest(String exhibitId, String exhibitHash) {
    GetResourceRequest request = new GetResourceRequest();
    request.setExhibitId(Preconditions.checkNotNull(exhibitId));
    request.setExhibitHash(Preconditions.checkNotNull(exhibitHash));
    return request;
  }

  /**
   * Creates a MobileRequest to fetch the image with the given {@code assetId} from the exhibit with
   * the given {@code exhibitId}.
   */
  public static MobileRequest.RequestBody forImage(
      String exhibitId, String exhibitHash, String assetId) {
    // assetId is not checked, so a null or empty id reaches the request as given.
    GetResourceRequest.Image image = new GetResourceRequest.Image().setAssetId(assetId);
    GetResourceRequest getResourceRequest = createBaseResourceRequest(exhibitId, exhibitHash);
    getResourceRequest.setImage(image);
    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(getResourceRequest);
    return requestBody;
  }

  /**
   * Creates a MobileRequest to fetch the audio data files for the audio file with the given {@code
   * audioId} from the Exhibit with the given {@code exhibitId}.
   */
  public static MobileRequest.RequestBody forAudio(
      String exhibitId, String exhibitHash, String audioId) {
    // Only the audio sub-message is set; the exhibit id and hash come from the base request.
    GetResourceRequest resourceRequest = createBaseResourceRequest(exhibitId, exhibitHash);

    GetResourceRequest.Audio audio = new GetResourceRequest.Audio();
    audio.setId(audioId);
    resourceRequest.setAudio(audio);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }

  /**
   * Creates a MobileRequest to fetch the street view imagery for the specified {@code
   * StreetViewLocation} from the Exhibit with the given {@code exhibitId}.
   */
  public static MobileRequest.RequestBody forStreetView(
      String exhibitId, String exhibitHash, StreetViewLocation svl) {
    // Uses setStreetView; forStaticStreetView sets the same StreetView message type through
    // setStaticStreetView instead.
    GetResourceRequest resourceRequest = createBaseResourceRequest(exhibitId, exhibitHash);

    GetResourceRequest.StreetView streetview = new GetResourceRequest.StreetView();
    streetview.setStreetViewLocation(svl);
    resourceRequest.setStreetView(streetview);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }

  /** Creates a MobileRequest to fetch the street view imagery for the specified location. */
  public static MobileRequest.RequestBody forOfflineStreetView(
      StreetViewLocation svl,
      Long knownOfflineVersion,
      boolean includeSvImagery) {
    // Built without createBaseResourceRequest, so this request carries no exhibit id or hash.
    GetResourceRequest resourceRequest = new GetResourceRequest();

    GetResourceRequest.StreetView streetview = new GetResourceRequest.StreetView();
    streetview.setStreetViewLocation(svl);
    // Set on every call, including false, unlike the offline version, which may be left unset.
    streetview.setGetImagery(includeSvImagery);
    // A null version leaves the field unset, so the request says no offline version is known.
    if (knownOfflineVersion != null) {
      streetview.setKnownOfflineVersion(knownOfflineVersion);
    }
    resourceRequest.setStreetView(streetview);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }

  /**
   * Creates a MobileRequest to fetch the static street view tour imagery for the specified {@code
   * StreetViewLocation} from the Exhibit with the given {@code exhibitId}.
   */
  public static MobileRequest.RequestBody forStaticStreetView(
      String exhibitId, String exhibitHash, StreetViewLocation svl) {
    GetResourceRequest resourceRequest = createBaseResourceRequest(exhibitId, exhibitHash);

    GetResourceRequest.StreetView streetview = new GetResourceRequest.StreetView();
    streetview.setStreetViewLocation(svl);
    // Same StreetView payload as forStreetView but set as the static field, so the two requests
    // are not interchangeable.
    resourceRequest.setStaticStreetView(streetview);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }

  /**
   * Creates a MobileRequest to fetch the static street view tour imagery for the specified {@code
   * StreetViewLocation}.
   */
  public static MobileRequest.RequestBody forOfflineStaticStreetView(
      StreetViewLocation svl,
      Long knownOfflineVersion) {
    // No exhibit id or hash here, and getImagery is never set, unlike forOfflineStreetView.
    GetResourceRequest resourceRequest = new GetResourceRequest();

    GetResourceRequest.StreetView streetview = new GetResourceRequest.StreetView();
    streetview.setStreetViewLocation(svl);
    if (knownOfflineVersion != null) {
      streetview.setKnownOfflineVersion(knownOfflineVersion);
    }
    resourceRequest.setStaticStreetView(streetview);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }

  /**
   * Creates a MobileRequest to fetch the microscope imagery for the specified {@code assetId} at
   * the specified {@code microscopeZoom} from the Exhibit with the given {@code exhibitId}.
   */
  public static MobileRequest.RequestBody forMicroscopeImage(
      String exhibitId, String exhibitHash, String assetId, MicroscopeZoom microscopeZoom) {
    GetResourceRequest resourceRequest = createBaseResourceRequest(exhibitId, exhibitHash);

    GetResourceRequest.MicroscopeImage mi = new GetResourceRequest.MicroscopeImage();
    mi.setAssetId(assetId);
    mi.setMicroscopeZoom(microscopeZoom);
    resourceRequest.setMicroscopeImage(mi);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }

  /**
   * Creates a MobileRequest to fetch the microscope pyramid data for the specified {@code
   * imageUrl} from the Exhibit with the given {@code exhibitId}.
   */
  public static MobileRequest.RequestBody forMicroscopePyramid(
      String exhibitId, String exhibitHash, String imageUrl) {
    // Rejects both null and empty with IllegalArgumentException before createBaseResourceRequest
    // runs, so its null check never fires here.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(exhibitId));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(exhibitHash));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(imageUrl));

    GetResourceRequest resourceRequest = createBaseResourceRequest(exhibitId, exhibitHash);

    GetResourceRequest.MicroscopeImagePyramid microscopePyramid =
        new GetResourceRequest.MicroscopeImagePyramid();
    microscopePyramid.setImageUrl(imageUrl);
    resourceRequest.setMicroscopeImagePyramid(microscopePyramid);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }

  /**
   * Creates a MobileRequest to fetch microscope tiles for the specified {@code x}, {@code y}, and
   * {@code z} for the specified {@code imageUrl} from the Exhibit with the given {@code exhibitId}.
   */
  public static MobileRequest.RequestBody forMicroscopeTile(
      String exhibitId,
      String exhibitHash,
      String imageUrl,
      int x,
      int y,
      int z,
      String token) {
    // Same argument checks as forMicroscopePyramid; x, y and z are not range-checked.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(exhibitId));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(exhibitHash));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(imageUrl));

    GetResourceRequest resourceRequest = createBaseResourceRequest(exhibitId, exhibitHash);

    GetResourceRequest.MicroscopeTile microscopeTile = new GetResourceRequest.MicroscopeTile();
    microscopeTile.setImageUrl(imageUrl);
    microscopeTile.setX(x).setY(y).setZ(z);
    // A null or empty token leaves the field unset instead of sending an empty string.
    if (!Strings.isNullOrEmpty(token)) {
      microscopeTile.setToken(token);
    }
    resourceRequest.setMicroscopeTile(microscopeTile);

    MobileRequest.RequestBody requestBody = new MobileRequest.RequestBody();
    requestBody.setGetResource(resourceRequest);
    return requestBody;
  }
}
