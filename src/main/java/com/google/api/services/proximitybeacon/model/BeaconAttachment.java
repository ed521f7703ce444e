package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for BeaconAttachment: data attached to a beacon by its registrar.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class BeaconAttachment extends GenericJson {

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
   * The namespace of the data.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String namespace;

  /**
   * The type of the data.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String type;

  /**
   * The data, base64 encoded.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String data;

  /**
   * Who attached the data.
   * The value may be {@code null}.
   */
  @Key
  private BeaconRegistrar registrar;

  /**
   * The beacon the data is attached to.
   * @return value or {@code null} for none
   */
  public BeaconId getBeaconId() {
    return beaconId;
  }

  /**
   * The beacon the data is attached to.
   * @param beaconId beaconId or {@code null} for none
   */
  public BeaconAttachment setBeaconId(BeaconId beaconId) {
    this.beaconId = beaconId;
    return this;
  }

  /**
   * The namespace and type of the data.
   * @return value or {@code null} for none
   */
  public AttachmentNamespacedType getNamespacedType() {
    return namespacedType;
  }

  /**
   * The namespace of the data.
   * @return value or {@code null} for none
   */
  public java.lang.String getNamespace() {
    return namespace;
  }

  /**
   * The namespace of the data.
   * @param namespace namespace or {@code null} for none
   */
  public BeaconAttachment setNamespace(java.lang.String namespace) {
    this.namespace = namespace;
    return this;
  }

  /**
   * The type of the data.
   * @return value or {@code null} for none
   */
  public java.lang.String getType() {
    return type;
  }

  /**
   * The type of the data.
   * @param type type or {@code null} for none
   */
  public BeaconAttachment setType(java.lang.String type) {
    this.type = type;
    return this;
  }

  /**
   * Who attached the data.
   * @param registrar registrar or {@code null} for none
   */
  public BeaconAttachment setRegistrar(BeaconRegistrar registrar) {
    this.registrar = registrar;
    return this;
  }

  /**
   * Decodes the base64 data.
   * @return the bytes, or {@code null} for none
   */
  public byte[] decodeData() {
    return com.google.api.client.util.Base64.decodeBase64(data);
  }

  /**
   * Sets the data from bytes, base64 encoded.
   */
  public BeaconAttachment encodeData(byte[] data) {
    this.data = com.google.api.client.util.Base64.encodeBase64URLSafeString(data);
    return this;
  }

  @Override
  public BeaconAttachment set(String fieldName, Object value) {
    return (BeaconAttachment) super.set(fieldName, value);
  }

  @Override
  public BeaconAttachment clone() {
    return (BeaconAttachment) super.clone();
  }

}
