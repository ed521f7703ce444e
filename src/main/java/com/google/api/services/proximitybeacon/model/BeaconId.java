package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for BeaconId: the identifier of a beacon: its type and its bytes.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class BeaconId extends GenericJson {

  /**
   * The kind of identifier.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String type;

  /**
   * The identifier bytes, base64 encoded.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String id;

  /**
   * The kind of identifier.
   * @return value or {@code null} for none
   */
  public java.lang.String getType() {
    return type;
  }

  /**
   * The kind of identifier.
   * @param type type or {@code null} for none
   */
  public BeaconId setType(java.lang.String type) {
    this.type = type;
    return this;
  }

  /**
   * Decodes the base64 id.
   * @return the bytes, or {@code null} for none
   */
  public byte[] decodeId() {
    return com.google.api.client.util.Base64.decodeBase64(id);
  }

  /**
   * Sets the id from bytes, base64 encoded.
   */
  public BeaconId encodeId(byte[] id) {
    this.id = com.google.api.client.util.Base64.encodeBase64URLSafeString(id);
    return this;
  }

  @Override
  public BeaconId set(String fieldName, Object value) {
    return (BeaconId) super.set(fieldName, value);
  }

  @Override
  public BeaconId clone() {
    return (BeaconId) super.clone();
  }

}
