package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for GetInfoForObservedBeaconsRequest: request for the information on beacons the client observed.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetInfoForObservedBeaconsRequest extends GenericJson {

  /**
   * The observed beacons.
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<GetInfoForObservedBeaconsRequestObservation> observation;

  /**
   * The attachment types to return.
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<AttachmentNamespacedType> attachmentType;

  /**
   * The observed beacons.
   * @param observation observation or {@code null} for none
   */
  public GetInfoForObservedBeaconsRequest setObservation(java.util.List<GetInfoForObservedBeaconsRequestObservation> observation) {
    this.observation = observation;
    return this;
  }

  /**
   * The attachment types to return.
   * @param attachmentType attachmentType or {@code null} for none
   */
  public GetInfoForObservedBeaconsRequest setAttachmentType(java.util.List<AttachmentNamespacedType> attachmentType) {
    this.attachmentType = attachmentType;
    return this;
  }

  @Override
  public GetInfoForObservedBeaconsRequest set(String fieldName, Object value) {
    return (GetInfoForObservedBeaconsRequest) super.set(fieldName, value);
  }

  @Override
  public GetInfoForObservedBeaconsRequest clone() {
    return (GetInfoForObservedBeaconsRequest) super.clone();
  }

}
