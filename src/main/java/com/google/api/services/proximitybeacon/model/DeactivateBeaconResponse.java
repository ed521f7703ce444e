package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for DeactivateBeaconResponse: response to deactivating a beacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class DeactivateBeaconResponse extends GenericJson {

  /**
   * The beacon as deactivated.
   * The value may be {@code null}.
   */
  @Key
  private Beacon beacon;

  @Override
  public DeactivateBeaconResponse set(String fieldName, Object value) {
    return (DeactivateBeaconResponse) super.set(fieldName, value);
  }

  @Override
  public DeactivateBeaconResponse clone() {
    return (DeactivateBeaconResponse) super.clone();
  }

}
