package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for GetBeaconsResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetBeaconsResponse extends GenericJson {

  /**
   * The beacons matching the request.
   * May be {@code null}.
   */
  @Key
  private List<Beacon> beacon;

  static {
    // registers the null placeholder for the list element type
    Data.nullOf(Beacon.class);
  }

  /**
   * The beacons matching the request.
   * @return value or {@code null} for none
   */
  public List<Beacon> getBeacon() {
    // Returns the held list itself, not a copy. It is null when the response carried no such key.
    return beacon;
  }

  /**
   * Narrows the return type. super.set returns this same object.
   */
  @Override
  public GetBeaconsResponse set(String fieldName, Object value) {
    return (GetBeaconsResponse) super.set(fieldName, value);
  }

  @Override
  public GetBeaconsResponse clone() {
    return (GetBeaconsResponse) super.clone();
  }

}
