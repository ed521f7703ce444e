package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for UpdateBeaconResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class UpdateBeaconResponse extends GenericJson {

  /**
   * The updated beacon.
   * The value may be {@code null}.
   */
  @Key
  private Beacon updatedBeacon;

  /**
   * The updated beacon.
   * @return value or {@code null} for none
   */
  public Beacon getUpdatedBeacon() {
    // Null when the response omitted the key. Returns the held Beacon itself, so edits to it
    // change this response.
    return updatedBeacon;
  }

  @Override
  public UpdateBeaconResponse set(String fieldName, Object value) {
    return (UpdateBeaconResponse) super.set(fieldName, value);
  }

  @Override
  public UpdateBeaconResponse clone() {
    return (UpdateBeaconResponse) super.clone();
  }

}
