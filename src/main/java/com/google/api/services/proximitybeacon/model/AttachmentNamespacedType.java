package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for AttachmentNamespacedType: the namespace and type of attachment data.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class AttachmentNamespacedType extends GenericJson {

  /**
   * The namespace.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String namespace;

  /**
   * The type within the namespace.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String type;

  /**
   * The namespace.
   * @return value or {@code null} for none
   */
  public java.lang.String getNamespace() {
    return namespace;
  }

  /**
   * The namespace.
   * @param namespace namespace or {@code null} for none
   */
  public AttachmentNamespacedType setNamespace(java.lang.String namespace) {
    this.namespace = namespace;
    return this;
  }

  /**
   * The type within the namespace.
   * @return value or {@code null} for none
   */
  public java.lang.String getType() {
    return type;
  }

  /**
   * The type within the namespace.
   * @param type type or {@code null} for none
   */
  public AttachmentNamespacedType setType(java.lang.String type) {
    this.type = type;
    return this;
  }

  @Override
  public AttachmentNamespacedType set(String fieldName, Object value) {
    return (AttachmentNamespacedType) super.set(fieldName, value);
  }

  @Override
  public AttachmentNamespacedType clone() {
    return (AttachmentNamespacedType) super.clone();
  }

}
