package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for BeaconRegistrar: the app that registers beacons and attaches data.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class BeaconRegistrar extends GenericJson {

  /**
   * The name of the registrar.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String name;

  /**
   * The version of the registrar.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String version;

  /**
   * The name of the registrar.
   * @param name name or {@code null} for none
   */
  public BeaconRegistrar setName(java.lang.String name) {
    this.name = name;
    return this;
  }

  /**
   * The version of the registrar.
   * @param version version or {@code null} for none
   */
  public BeaconRegistrar setVersion(java.lang.String version) {
    this.version = version;
    return this;
  }

  @Override
  public BeaconRegistrar set(String fieldName, Object value) {
    return (BeaconRegistrar) super.set(fieldName, value);
  }

  @Override
  public BeaconRegistrar clone() {
    return (BeaconRegistrar) super.clone();
  }

}
