package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for Beacon: a registered beacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class Beacon extends GenericJson {

  /**
   * The identifier of the beacon.
   * The value may be {@code null}.
   */
  @Key
  private BeaconId beaconId;

  /**
   * The status: active, inactive or unregistered.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String status;

  /**
   * How often the beacon is expected to move.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String expectedStability;

  /**
   * A free text label.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String label;

  /**
   * The key of an encrypted beacon, base64 encoded.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String encryptionKey;

  /**
   * Properties of the beacon.
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<BeaconProperty> property;

  /**
   * Where the beacon is.
   * The value may be {@code null}.
   */
  @Key
  private LatLng latLng;

  /**
   * The place of the beacon.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String placeId;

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
   * The identifier of the beacon.
   * @param beaconId beaconId or {@code null} for none
   */
  public Beacon setBeaconId(BeaconId beaconId) {
    this.beaconId = beaconId;
    return this;
  }

  /**
   * The status: active, inactive or unregistered.
   * @return value or {@code null} for none
   */
  public java.lang.String getStatus() {
    return status;
  }

  /**
   * The status: active, inactive or unregistered.
   * @param status status or {@code null} for none
   */
  public Beacon setStatus(java.lang.String status) {
    this.status = status;
    return this;
  }

  /**
   * How often the beacon is expected to move.
   * @return value or {@code null} for none
   */
  public java.lang.String getExpectedStability() {
    return expectedStability;
  }

  /**
   * How often the beacon is expected to move.
   * @param expectedStability expectedStability or {@code null} for none
   */
  public Beacon setExpectedStability(java.lang.String expectedStability) {
    this.expectedStability = expectedStability;
    return this;
  }

  /**
   * A free text label.
   * @return value or {@code null} for none
   */
  public java.lang.String getLabel() {
    return label;
  }

  /**
   * A free text label.
   * @param label label or {@code null} for none
   */
  public Beacon setLabel(java.lang.String label) {
    this.label = label;
    return this;
  }

  /**
   * Properties of the beacon.
   * @return value or {@code null} for none
   */
  public java.util.List<BeaconProperty> getProperty() {
    return property;
  }

  /**
   * Properties of the beacon.
   * @param property property or {@code null} for none
   */
  public Beacon setProperty(java.util.List<BeaconProperty> property) {
    this.property = property;
    return this;
  }

  /**
   * Where the beacon is.
   * @return value or {@code null} for none
   */
  public LatLng getLatLng() {
    return latLng;
  }

  /**
   * Where the beacon is.
   * @param latLng latLng or {@code null} for none
   */
  public Beacon setLatLng(LatLng latLng) {
    this.latLng = latLng;
    return this;
  }

  /**
   * The place of the beacon.
   * @return value or {@code null} for none
   */
  public java.lang.String getPlaceId() {
    return placeId;
  }

  /**
   * The place of the beacon.
   * @param placeId placeId or {@code null} for none
   */
  public Beacon setPlaceId(java.lang.String placeId) {
    this.placeId = placeId;
    return this;
  }

  /**
   * The floor of the beacon.
   * @return value or {@code null} for none
   */
  public IndoorLevel getIndoorLevel() {
    return indoorLevel;
  }

  /**
   * The floor of the beacon.
   * @param indoorLevel indoorLevel or {@code null} for none
   */
  public Beacon setIndoorLevel(IndoorLevel indoorLevel) {
    this.indoorLevel = indoorLevel;
    return this;
  }

  /**
   * Decodes the base64 encryptionKey.
   * @return the bytes, or {@code null} for none
   */
  public byte[] decodeEncryptionKey() {
    return com.google.api.client.util.Base64.decodeBase64(encryptionKey);
  }

  /**
   * Sets the encryptionKey from bytes, base64 encoded.
   */
  public Beacon encodeEncryptionKey(byte[] encryptionKey) {
    this.encryptionKey = com.google.api.client.util.Base64.encodeBase64URLSafeString(encryptionKey);
    return this;
  }

  @Override
  public Beacon set(String fieldName, Object value) {
    return (Beacon) super.set(fieldName, value);
  }

  @Override
  public Beacon clone() {
    return (Beacon) super.clone();
  }

}
