package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for DeactivateBeaconRequest: request to deactivate a beacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class DeactivateBeaconRequest extends GenericJson {

  /**
   * The beacon to deactivate.
   * The value may be {@code null}.
   */
  @Key
  private BeaconId beaconId;

  /**
   * Who asks.
   * The value may be {@code null}.
   */
  @Key
  private BeaconRegistrar registrar;

  /**
   * The beacon to deactivate.
   * @param beaconId beaconId or {@code null} for none
   */
  public DeactivateBeaconRequest setBeaconId(BeaconId beaconId) {
    this.beaconId = beaconId;
    return this;
  }

  /**
   * Who asks.
   * @param registrar registrar or {@code null} for none
   */
  public DeactivateBeaconRequest setRegistrar(BeaconRegistrar registrar) {
    this.registrar = registrar;
    return this;
  }

  @Override
  public DeactivateBeaconRequest set(String fieldName, Object value) {
    return (DeactivateBeaconRequest) super.set(fieldName, value);
  }

  @Override
  public DeactivateBeaconRequest clone() {
    return (DeactivateBeaconRequest) super.clone();
  }

}
