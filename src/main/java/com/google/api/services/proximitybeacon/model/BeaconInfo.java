package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for BeaconInfo: a beacon observed nearby, with its attachments.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class BeaconInfo extends GenericJson {

  /**
   * The identifier of the beacon.
   * The value may be {@code null}.
   */
  @Key
  private BeaconId beaconId;

  /**
   * The attachments of the requested types.
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<Attachment> attachment;

  /**
   * A free text label.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String label;

  /**
   * The place of the beacon.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String placeId;

  /**
   * Where the beacon is.
   * The value may be {@code null}.
   */
  @Key
  private LatLng latLng;

  /**
   * The floor of the beacon.
   * The value may be {@code null}.
   */
  @Key
  private IndoorLevel indoorLevel;

  /**
   * The identifier of the beacon.
   * @return value or {@code null} for none
   */
  public BeaconId getBeaconId() {
    return beaconId;
  }

  /**
   * The attachments of the requested types.
   * @return value or {@code null} for none
   */
  public java.util.List<Attachment> getAttachment() {
    return attachment;
  }

  /**
   * A free text label.
   * @return value or {@code null} for none
   */
  public java.lang.String getLabel() {
    return label;
  }

  /**
   * The place of the beacon.
   * @return value or {@code null} for none
   */
  public java.lang.String getPlaceId() {
    return placeId;
  }

  /**
   * Where the beacon is.
   * @return value or {@code null} for none
   */
  public LatLng getLatLng() {
    return latLng;
  }

  /**
   * The floor of the beacon.
   * @return value or {@code null} for none
   */
  public IndoorLevel getIndoorLevel() {
    return indoorLevel;
  }

  @Override
  public BeaconInfo set(String fieldName, Object value) {
    return (BeaconInfo) super.set(fieldName, value);
  }

  @Override
  public BeaconInfo clone() {
    return (BeaconInfo) super.clone();
  }

}
