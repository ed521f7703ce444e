package com.google.android.apps.cultural.network;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.MessageMicro;
import com.google.protos.micro.cultural;

import java.util.List;
import java.util.Map;

/**
 * Utility class that converts certain request parameters to MobileRequest.
 */
public class MobileServiceRequests {
  /**
   * Search option with value 0.
   */
  public static final int SEARCH_LOCATION_ONLY = 0;

  /**
   * Used when a search type is requested of an unknown type.
   */
  public static final int UNKNOWN_TYPE = -1;

  /**
   * Not instantiable; all members are static.
   */
  private MobileServiceRequests() {
  }

  /**
   * Creates a mobile protocol request for a single exhibit.
   *
   * @param exhibitId the ID of the requested exhibit.
   * @return the mobile protocol request
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetExhibit(String exhibitId) {
    // Identical to forGetMyExhibit except for which body field receives the request.
    Preconditions.checkNotNull(exhibitId, "exhibitId cannot be null");
    cultural.mobile.GetExhibitRequest request = new cultural.mobile.GetExhibitRequest();

    request.setExhibitId(exhibitId);
    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    body.setGetExhibit(request);

    return body;
  }

  /**
   * Creates a mobile protocol request for a single exhibit of the user's own exhibits.
   *
   * @param exhibitId the ID of the requested exhibit.
   * @return the mobile protocol request
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetMyExhibit(String exhibitId) {
    Preconditions.checkNotNull(exhibitId, "exhibitId cannot be null");
    cultural.mobile.GetExhibitRequest request = new cultural.mobile.GetExhibitRequest();

    request.setExhibitId(exhibitId);
    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    body.setGetMyExhibit(request);

    return body;
  }

  /**
   * Creates a mobile protocol request for dynamic partner data.
   *
   * @param partnerDataHash the partner data hash to send; not set when null or empty.
   * @return the mobile protocol request
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetDynamicPartnerData(String partnerDataHash) {
    cultural.mobile.GetDynamicPartnerDataRequest request = new cultural.mobile.GetDynamicPartnerDataRequest();
    // An empty hash is treated like null, and the field is left unset.
    if (!Strings.isNullOrEmpty(partnerDataHash)) {
      request.setPartnerDataHash(partnerDataHash);
    }
    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    body.setGetDynamicPartnerData(request);

    return body;
  }

  /**
   * Creates a mobile protocol request to retrieve the information associated with a user account.
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetUserInformation() {
    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    body.setGetUserInformation(new cultural.mobile.GetUserInformationRequest());
    return body;
  }

  /**
   * Creates a mobile protocol request for a list of exhibits without setting an exhibit search
   * type.
   *
   * @param numExhibitsToGet the number of paintings to return in the request; must not be
   *     negative.
   * @param page the last page received in a successful request.
   * @return the mobile protocol request
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetExhibitList(int numExhibitsToGet, byte[] page) {
    // With a null query and no search types, no search option is added.
    return forGetExhibitList(null, page, numExhibitsToGet, ImmutableList.<Integer> of());
  }

  /**
   * Creates a mobile protocol request for retrieving a list of exhibits.
   *
   * @param query the string used to search for exhibits.
   * @param page the last page received in a successful request.
   * @param numExhibitsToGet the number of paintings to return in the request. If null, the
   *     number is not specified; must not be negative.
   * @param searchTypes Collection of {@link Integer}s containing the search type to use.
   * @return the mobile protocol request
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetExhibitList(String query,
      byte[] page,
      Integer numExhibitsToGet,
      Iterable<Integer> searchTypes) {
    // A null count is allowed and leaves the length unset. A negative count throws
    // IllegalArgumentException.
    Preconditions.checkArgument(numExhibitsToGet == null || numExhibitsToGet >= 0,
        "length cannot be negative");
    cultural.mobile.GetExhibitListRequest request = new cultural.mobile.GetExhibitListRequest();

    if (searchTypes != null) {
      // Types are added in iteration order and duplicates are kept. A null element throws
      // NullPointerException when unboxed to int.
      for (int searchType : searchTypes) {
        request.addSearchOption(searchType);
      }
    }

    if (query != null) {
      request.setQuery(query);
    }

    if (page != null) {
      // The page bytes are copied, so later changes to the caller's array do not reach the
      // request.
      request.setToken(ByteStringMicro.copyFrom(page));
    }

    if (numExhibitsToGet != null && numExhibitsToGet >= 0) {
      request.setLength(numExhibitsToGet);
    }

    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    body.setGetExhibitList(request);

    return body;
  }

  /**
   * Creates a mobile protocol request for retrieving a "my exhibits" list of exhibits.
   *
   * @param page the last page received in a successful request.
   * @param numExhibitsToGet the number of paintings to return in the request.
   * @return the mobile protocol request
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetMyExhibits(byte[] page, Integer numExhibitsToGet) {
    cultural.mobile.GetExhibitListRequest request = new cultural.mobile.GetExhibitListRequest();

    // Unlike forGetExhibitList, a negative count is not rejected; the length is just left unset.
    if (numExhibitsToGet != null && numExhibitsToGet >= 0) {
      request.setLength(numExhibitsToGet);
    }

    if (page != null) {
      request.setToken(ByteStringMicro.copyFrom(page));
    }

    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    body.setGetMyExhibitList(request);

    return body;
  }

  /**
   * Creates a mobile protocol precache request for exhibits.
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetExhibitsToPrecache() {
    cultural.mobile.GetExhibitsToPrecacheRequest request = new cultural.mobile.GetExhibitsToPrecacheRequest();
    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    body.setGetExhibitsToPrecache(request);
    return body;
  }

  /**
   * Creates a mobile protocol request for getting the status of already downloaded exhibits.
   *
   * @param hashedExhibitIds Map of exhibit id to exhibit hash to fill out
   *     GetExhibitStatusRequest.
   */
  public static MessageMicro forGetExhibitStatus(Map<String, String> hashedExhibitIds) {
    // One status is added per map entry, in the map's key iteration order. The result is the
    // wrapping RequestBody, not the bare status request.
    cultural.mobile.GetExhibitStatusRequest request = new cultural.mobile.GetExhibitStatusRequest();

    for (String id : hashedExhibitIds.keySet()) {
      cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus clientHash =
          new cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus();
      clientHash.setExhibitId(id);
      clientHash.setExhibitHash(hashedExhibitIds.get(id));
      request.addClientExhibitStatus(clientHash);
    }

    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();

    body.setGetExhibitStatus(request);
    return body;
  }

  /**
   * Creates a mobile protocol request for getting the status of already downloaded exhibits.
   *
   * @param hashedExhibitIds List of exhibit ids
   * @param exhibitHashes List of hashes matched with exhibit ids from hashedExhibitIds.
   */
  public static cultural.mobile.GetExhibitStatusRequest forGetExhibitStatus(List<String> hashedExhibitIds,
      List<String> exhibitHashes) {
    // Ids and hashes are paired by index, so both lists must have the same size or
    // IllegalArgumentException is thrown. Unlike the map overload, this returns the bare status
    // request without a RequestBody.
    Preconditions.checkArgument(hashedExhibitIds.size() == exhibitHashes.size(),
        "Must be same number of exhibit ids and hashes");
    cultural.mobile.GetExhibitStatusRequest request = new cultural.mobile.GetExhibitStatusRequest();

    for (int i = 0; i < hashedExhibitIds.size(); i++) {
      cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus clientHash =
          new cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus();
      clientHash.setExhibitId(hashedExhibitIds.get(i));
      if (!Strings.isNullOrEmpty(exhibitHashes.get(i))) {
        // A null or empty exhibit hash is left unset.
        clientHash.setExhibitHash(exhibitHashes.get(i));
      }
      request.addClientExhibitStatus(clientHash);
    }
    return request;
  }

  /**
   * The header and body start as empty instances, so callers can set their fields without null
   * checks.
   */
  public static cultural.mobile.MobileRequest newMobileRequest() {
    cultural.mobile.MobileRequest request = new cultural.mobile.MobileRequest();
    request.setHeader(new cultural.mobile.RequestHeader());
    request.setBody(new cultural.mobile.MobileRequest.RequestBody());
    return request;
  }

  /**
   * Creates an empty mobile protocol microscope parameters request.
   */
  public static cultural.mobile.MobileRequest.RequestBody forGetMicroscopeParameters() {
    cultural.mobile.MobileRequest.RequestBody body = new cultural.mobile.MobileRequest.RequestBody();
    // The body carries only an empty microscope-parameters request.
    body.setGetMicroscopeParameters(new cultural.mobile.GetMicroscopeParametersRequest());
    return body;
  }
}
