package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for RefreshOptions.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class RefreshOptions extends GenericJson {

  /**
   * Specifies the area covered by the refresh.
   * The value may be {@code null}.
   */
  @Key
  private Circle coveredArea;

  /**
   * Specifies the time in seconds until the next refresh.
   * The value may be {@code null}.
   */
  @Key
  private Integer timeToNextRefreshSecs;

  /**
   * Specifies the area covered by the refresh.
   * @return value or {@code null} for none
   */
  public Circle getCoveredArea() {
    // Null when the response had no covered area.
    return coveredArea;
  }

  /**
   * Specifies the time in seconds until the next refresh.
   * @return value or {@code null} for none
   */
  public Integer getTimeToNextRefreshSecs() {
    // Boxed, so an absent value reads as null, and unboxing it straight into an int throws
    // NullPointerException. A value of 300 means five minutes.
    return timeToNextRefreshSecs;
  }

  @Override
  public RefreshOptions set(String fieldName, Object value) {
    return (RefreshOptions) super.set(fieldName, value);
  }

  @Override
  public RefreshOptions clone() {
    return (RefreshOptions) super.clone();
  }

}
