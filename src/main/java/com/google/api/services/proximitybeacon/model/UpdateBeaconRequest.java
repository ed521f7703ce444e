package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for UpdateBeaconRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class UpdateBeaconRequest extends GenericJson {

  /**
   * The beacon description to update.
   * May be {@code null}.
   */
  @Key
  private Beacon beacon;

  /**
   * The registrar of the beacon.
   * The value may be {@code null}.
   */
  @Key
  private BeaconRegistrar registrar;


  /**
   * The beacon description to update.
   * @param beacon beacon or {@code null} for none
   */
  public UpdateBeaconRequest setBeacon(Beacon beacon) {
    // Holds the given Beacon by reference. A null leaves the key out of the JSON rather than
    // sending a JSON null.
    this.beacon = beacon;
    return this;
  }

  /**
   * The registrar of the beacon.
   * @param registrar registrar or {@code null} for none
   */
  public UpdateBeaconRequest setRegistrar(BeaconRegistrar registrar) {
    // The same applies to the registrar.
    this.registrar = registrar;
    return this;
  }

  @Override
  public UpdateBeaconRequest set(String fieldName, Object value) {
    return (UpdateBeaconRequest) super.set(fieldName, value);
  }

  /**
   * The copy from super.clone keeps this runtime class, so the cast holds.
   */
  @Override
  public UpdateBeaconRequest clone() {
    return (UpdateBeaconRequest) super.clone();
  }

}
