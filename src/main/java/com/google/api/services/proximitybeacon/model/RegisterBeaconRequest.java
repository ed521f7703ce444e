package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for RegisterBeaconRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class RegisterBeaconRequest extends GenericJson {

  /**
   * The beacon description to register.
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
   * The beacon description to register.
   * @param beacon beacon or {@code null} for none
   */
  public RegisterBeaconRequest setBeacon(Beacon beacon) {
    // Holds the given Beacon by reference, so changes made to it before serialization are sent.
    // Null leaves the key out of the JSON.
    this.beacon = beacon;
    return this;
  }

  /**
   * The registrar of the beacon.
   * @param registrar registrar or {@code null} for none
   */
  public RegisterBeaconRequest setRegistrar(BeaconRegistrar registrar) {
    // The same rule applies to the registrar: null omits the key.
    this.registrar = registrar;
    return this;
  }

  @Override
  public RegisterBeaconRequest set(String fieldName, Object value) {
    return (RegisterBeaconRequest) super.set(fieldName, value);
  }

  @Override
  public RegisterBeaconRequest clone() {
    return (RegisterBeaconRequest) super.clone();
  }

}
