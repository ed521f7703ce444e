package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for RemoveAttachmentsRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class RemoveAttachmentsRequest extends GenericJson {

  /**
   * Specifies a single attachment to delete.
   * May be {@code null}.
   */
  @Key
  private String attachmentId;

  /**
   * Delete all attachments for the beacon.
   * May be {@code null}.
   */
  @Key
  private BeaconId beaconId;

  /**
   * Delete all attachments under the given namespace.
   * May be {@code null}.
   */
  @Key
  private String namespace;


  /**
   * Delete all attachments for the beacon registered by the client.
   * The value may be {@code null}.
   */
  @Key
  private BeaconRegistrar registrar;

  /**
   * Delete all attachments of the given type for the beacon.
   * May be {@code null}.
   */
  @Key
  private String type;

  /**
   * Specifies a single attachment to delete.
   * @param attachmentId attachmentId or {@code null} for none
   */
  public RemoveAttachmentsRequest setAttachmentId(String attachmentId) {
    // Each selector is an independent field, and setting one never clears another. All non-null
    // selectors are sent together in the JSON.
    this.attachmentId = attachmentId;
    return this;
  }

  /**
   * Delete all attachments for the beacon.
   * @param beaconId beaconId or {@code null} for none
   */
  public RemoveAttachmentsRequest setBeaconId(BeaconId beaconId) {
    this.beaconId = beaconId;
    return this;
  }

  /**
   * Delete all attachments under the given namespace.
   * @param namespace namespace or {@code null} for none
   */
  public RemoveAttachmentsRequest setNamespace(String namespace) {
    this.namespace = namespace;
    return this;
  }

  /**
   * Delete all attachments for the beacon registered by the client.
   * @param registrar registrar or {@code null} for none
   */
  public RemoveAttachmentsRequest setRegistrar(BeaconRegistrar registrar) {
    // Null leaves registrar out of the JSON. To send an explicit JSON null, pass
    // Data.nullOf(BeaconRegistrar.class).
    this.registrar = registrar;
    return this;
  }

  /**
   * Delete all attachments of the given type for the beacon.
   * @param type type or {@code null} for none
   */
  public RemoveAttachmentsRequest setType(String type) {
    // Overwrites any earlier type. Null removes it from the output.
    this.type = type;
    return this;
  }

  /**
   * Narrows the return type. super.set returns this same object.
   */
  @Override
  public RemoveAttachmentsRequest set(String fieldName, Object value) {
    return (RemoveAttachmentsRequest) super.set(fieldName, value);
  }

  @Override
  public RemoveAttachmentsRequest clone() {
    return (RemoveAttachmentsRequest) super.clone();
  }

}
