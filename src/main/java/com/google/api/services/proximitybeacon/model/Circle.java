package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for Circle: a circle on the earth.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class Circle extends GenericJson {

  /**
   * The center.
   * The value may be {@code null}.
   */
  @Key
  private LatLng center;

  /**
   * The radius in meters.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.Float radiusMeters;

  /**
   * The center.
   * @return value or {@code null} for none
   */
  public LatLng getCenter() {
    return center;
  }

  /**
   * The center.
   * @param center center or {@code null} for none
   */
  public Circle setCenter(LatLng center) {
    this.center = center;
    return this;
  }

  /**
   * The radius in meters.
   * @return value or {@code null} for none
   */
  public java.lang.Float getRadiusMeters() {
    return radiusMeters;
  }

  /**
   * The radius in meters.
   * @param radiusMeters radiusMeters or {@code null} for none
   */
  public Circle setRadiusMeters(float radiusMeters) {
    this.radiusMeters = radiusMeters;
    return this;
  }

  @Override
  public Circle set(String fieldName, Object value) {
    return (Circle) super.set(fieldName, value);
  }

  @Override
  public Circle clone() {
    return (Circle) super.clone();
  }

}
