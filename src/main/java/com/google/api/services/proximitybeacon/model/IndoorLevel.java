package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for IndoorLevel: a floor of a building.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class IndoorLevel extends GenericJson {

  /**
   * The name of the floor.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String name;

  /**
   * The name of the floor.
   * @return value or {@code null} for none
   */
  public java.lang.String getName() {
    return name;
  }

  /**
   * The name of the floor.
   * @param name name or {@code null} for none
   */
  public IndoorLevel setName(java.lang.String name) {
    this.name = name;
    return this;
  }

  @Override
  public IndoorLevel set(String fieldName, Object value) {
    return (IndoorLevel) super.set(fieldName, value);
  }

  @Override
  public IndoorLevel clone() {
    return (IndoorLevel) super.clone();
  }

}
