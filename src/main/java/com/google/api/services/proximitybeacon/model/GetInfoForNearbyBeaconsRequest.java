package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for GetInfoForNearbyBeaconsRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetInfoForNearbyBeaconsRequest extends GenericJson {

  /**
   * Specifies the namespaced types of the attachments desired.
   * May be {@code null}.
   */
  @Key
  private List<AttachmentNamespacedType> attachmentType;

  static {
    // registers the null placeholder for the list element type
    Data.nullOf(AttachmentNamespacedType.class);
  }


  /**
   * Specifies the lat/lng of the requesting client.
   * The value may be {@code null}.
   */
  @Key
  private LatLng latLng;

  /**
   * Specifies the maximum number of beacons to return.
   * The value may be {@code null}.
   */
  @Key
  private Integer maxResults;

  /**
   * Specifies the namespaced types of the attachments desired.
   * @param attachmentType attachmentType or {@code null} for none
   */
  public GetInfoForNearbyBeaconsRequest setAttachmentType(List<AttachmentNamespacedType> attachmentType) {
    // Keeps the caller's list by reference, so edits made after this call are still serialized.
    this.attachmentType = attachmentType;
    return this;
  }

  /**
   * Specifies the lat/lng of the requesting client.
   * @param latLng latLng or {@code null} for none
   */
  public GetInfoForNearbyBeaconsRequest setLatLng(LatLng latLng) {
    this.latLng = latLng;
    return this;
  }

  /**
   * Specifies the maximum number of beacons to return.
   * @param maxResults maxResults or {@code null} for none
   */
  public GetInfoForNearbyBeaconsRequest setMaxResults(Integer maxResults) {
    // A null value leaves maxResults out of the JSON entirely. To send an explicit JSON null, pass
    // the placeholder from Data.nullOf(Integer.class) instead.
    this.maxResults = maxResults;
    return this;
  }

  /**
   * Narrows the return type for chaining. super.set returns this same object.
   */
  @Override
  public GetInfoForNearbyBeaconsRequest set(String fieldName, Object value) {
    return (GetInfoForNearbyBeaconsRequest) super.set(fieldName, value);
  }

  @Override
  public GetInfoForNearbyBeaconsRequest clone() {
    return (GetInfoForNearbyBeaconsRequest) super.clone();
  }

}
