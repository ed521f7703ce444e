package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for RegisterBeaconResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class RegisterBeaconResponse extends GenericJson {

  /**
   * The registered beacon.
   * The value may be {@code null}.
   */
  @Key
  private Beacon registeredBeacon;

  /**
   * The registered beacon.
   * @return value or {@code null} for none
   */
  public Beacon getRegisteredBeacon() {
    // Null when the response omitted the key. The returned Beacon is the one this object holds, so
    // edits to it change this response.
    return registeredBeacon;
  }

  @Override
  public RegisterBeaconResponse set(String fieldName, Object value) {
    return (RegisterBeaconResponse) super.set(fieldName, value);
  }

  @Override
  public RegisterBeaconResponse clone() {
    return (RegisterBeaconResponse) super.clone();
  }

}
