package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for LatLng: a point on the earth, in degrees times 10^7.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class LatLng extends GenericJson {

  /**
   * The latitude.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.Integer latE7;

  /**
   * The longitude.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.Integer lngE7;

  /**
   * The latitude.
   * @return value or {@code null} for none
   */
  public java.lang.Integer getLatE7() {
    return latE7;
  }

  /**
   * The latitude.
   * @param latE7 latE7 or {@code null} for none
   */
  public LatLng setLatE7(java.lang.Integer latE7) {
    this.latE7 = latE7;
    return this;
  }

  /**
   * The longitude.
   * @return value or {@code null} for none
   */
  public java.lang.Integer getLngE7() {
    return lngE7;
  }

  /**
   * The longitude.
   * @param lngE7 lngE7 or {@code null} for none
   */
  public LatLng setLngE7(java.lang.Integer lngE7) {
    this.lngE7 = lngE7;
    return this;
  }

  @Override
  public LatLng set(String fieldName, Object value) {
    return (LatLng) super.set(fieldName, value);
  }

  @Override
  public LatLng clone() {
    return (LatLng) super.clone();
  }

}
