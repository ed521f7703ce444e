package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for GetInfoForObservedBeaconsResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetInfoForObservedBeaconsResponse extends GenericJson {

  /**
   * Public information about beacons.
   * May be {@code null}.
   */
  @Key
  private List<BeaconInfo> beacon;

  static {
    // registers the null placeholder for the list element type
    Data.nullOf(BeaconInfo.class);
  }

  /**
   * Public information about beacons.
   * @return value or {@code null} for none
   */
  public List<BeaconInfo> getBeacon() {
    // Returns the held list itself, not a copy. It is null when the key was absent from the
    // response.
    return beacon;
  }

  /**
   * Narrows the return type. super.set returns this same object.
   */
  @Override
  public GetInfoForObservedBeaconsResponse set(String fieldName, Object value) {
    return (GetInfoForObservedBeaconsResponse) super.set(fieldName, value);
  }

  @Override
  public GetInfoForObservedBeaconsResponse clone() {
    return (GetInfoForObservedBeaconsResponse) super.clone();
  }

}
