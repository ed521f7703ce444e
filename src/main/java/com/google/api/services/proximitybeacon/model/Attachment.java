package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for Attachment: data attached to a beacon, as returned for an observed beacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class Attachment extends GenericJson {

  /**
   * The beacon the data is attached to.
   * The value may be {@code null}.
   */
  @Key
  private BeaconId beaconId;

  /**
   * The namespace and type of the data.
   * The value may be {@code null}.
   */
  @Key
  private AttachmentNamespacedType namespacedType;

  /**
   * The data, base64 encoded.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String data;

  /**
   * The beacon the data is attached to.
   * @return value or {@code null} for none
   */
  public BeaconId getBeaconId() {
    return beaconId;
  }

  /**
   * The namespace and type of the data.
   * @return value or {@code null} for none
   */
  public AttachmentNamespacedType getNamespacedType() {
    return namespacedType;
  }

  /**
   * Decodes the base64 data.
   * @return the bytes, or {@code null} for none
   */
  public byte[] decodeData() {
    return com.google.api.client.util.Base64.decodeBase64(data);
  }

  @Override
  public Attachment set(String fieldName, Object value) {
    return (Attachment) super.set(fieldName, value);
  }

  @Override
  public Attachment clone() {
    return (Attachment) super.clone();
  }

}
