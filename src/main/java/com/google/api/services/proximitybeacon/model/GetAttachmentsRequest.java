package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for GetAttachmentsRequest: request for the attachments of a beacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetAttachmentsRequest extends GenericJson {

  /**
   * The beacon.
   * The value may be {@code null}.
   */
  @Key
  private BeaconId beaconId;

  /**
   * Who asks.
   * The value may be {@code null}.
   */
  @Key
  private BeaconRegistrar registrar;

  /**
   * The namespace of the attachments.
   * The value may be {@code null}.
   */
  @Key
  private java.lang.String namespace;

  /**
   * The types of the attachments.
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<java.lang.String> type;

  /**
   * The beacon.
   * @param beaconId beaconId or {@code null} for none
   */
  public GetAttachmentsRequest setBeaconId(BeaconId beaconId) {
    this.beaconId = beaconId;
    return this;
  }

  /**
   * Who asks.
   * @param registrar registrar or {@code null} for none
   */
  public GetAttachmentsRequest setRegistrar(BeaconRegistrar registrar) {
    this.registrar = registrar;
    return this;
  }

  /**
   * The namespace of the attachments.
   * @param namespace namespace or {@code null} for none
   */
  public GetAttachmentsRequest setNamespace(java.lang.String namespace) {
    this.namespace = namespace;
    return this;
  }

  /**
   * The types of the attachments.
   * @param type type or {@code null} for none
   */
  public GetAttachmentsRequest setType(java.util.List<java.lang.String> type) {
    this.type = type;
    return this;
  }

  @Override
  public GetAttachmentsRequest set(String fieldName, Object value) {
    return (GetAttachmentsRequest) super.set(fieldName, value);
  }

  @Override
  public GetAttachmentsRequest clone() {
    return (GetAttachmentsRequest) super.clone();
  }

}
