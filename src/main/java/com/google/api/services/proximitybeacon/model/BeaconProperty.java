package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for BeaconProperty: a name and value property of a beacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class BeaconProperty extends GenericJson {

  /**
   * The name.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String name;

  /**
   * The value.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String value;

  /**
   * The name.
   * @return value or {@code null} for none
   */
  public java.lang.String getName() {
    return name;
  }

  /**
   * The name.
   * @param name name or {@code null} for none
   */
  public BeaconProperty setName(java.lang.String name) {
    this.name = name;
    return this;
  }

  /**
   * The value.
   * @return value or {@code null} for none
   */
  public java.lang.String getValue() {
    return value;
  }

  /**
   * The value.
   * @param value value or {@code null} for none
   */
  public BeaconProperty setValue(java.lang.String value) {
    this.value = value;
    return this;
  }

  @Override
  public BeaconProperty set(String fieldName, Object value) {
    return (BeaconProperty) super.set(fieldName, value);
  }

  @Override
  public BeaconProperty clone() {
    return (BeaconProperty) super.clone();
  }

}
