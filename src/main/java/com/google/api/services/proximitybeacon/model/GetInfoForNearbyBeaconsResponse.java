package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for GetInfoForNearbyBeaconsResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetInfoForNearbyBeaconsResponse extends GenericJson {

  /**
   * Information about the requested beacons.
   * May be {@code null}.
   */
  @Key
  private List<BeaconInfo> beacon;

  static {
    // registers the null placeholder for the list element type
    Data.nullOf(BeaconInfo.class);
  }


  /**
   * The suggested refresh options.
   * The value may be {@code null}.
   */
  @Key
  private RefreshOptions refreshOptions;

  /**
   * Information about the requested beacons.
   * @return value or {@code null} for none
   */
  public List<BeaconInfo> getBeacon() {
    // Returns the held list itself, not a copy. It is null when the key was absent.
    return beacon;
  }

  /**
   * The suggested refresh options.
   * @return value or {@code null} for none
   */
  public RefreshOptions getRefreshOptions() {
    // Null when the response omitted refresh options. Callers must check before reading the
    // covered area or the refresh interval.
    return refreshOptions;
  }

  @Override
  public GetInfoForNearbyBeaconsResponse set(String fieldName, Object value) {
    return (GetInfoForNearbyBeaconsResponse) super.set(fieldName, value);
  }

  @Override
  public GetInfoForNearbyBeaconsResponse clone() {
    return (GetInfoForNearbyBeaconsResponse) super.clone();
  }

}
