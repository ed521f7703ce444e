package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for GetAttachmentsResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetAttachmentsResponse extends GenericJson {

  /**
   * The beacon attachments that were returned.
   * May be {@code null}.
   */
  @Key
  private List<BeaconAttachment> attachment;

  static {
    // registers the null placeholder for the list element type
    Data.nullOf(BeaconAttachment.class);
  }

  /**
   * The beacon attachments that were returned.
   * @return value or {@code null} for none
   */
  public List<BeaconAttachment> getAttachment() {
    // Returns the list this object holds, not a copy, so changes to it show up in this response.
    // It is null when the key was absent.
    return attachment;
  }

  /**
   * Narrows the return type. super.set returns this same object.
   */
  @Override
  public GetAttachmentsResponse set(String fieldName, Object value) {
    return (GetAttachmentsResponse) super.set(fieldName, value);
  }

  @Override
  public GetAttachmentsResponse clone() {
    return (GetAttachmentsResponse) super.clone();
  }

}
