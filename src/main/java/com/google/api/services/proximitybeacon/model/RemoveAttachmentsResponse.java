package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for RemoveAttachmentsResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class RemoveAttachmentsResponse extends GenericJson {

  /**
   * The number of attachments that were deleted.
   * The value may be {@code null}.
   */
  @Key
  private Integer numDeleted;

  /**
   * The number of attachments that were deleted.
   * @return value or {@code null} for none
   */
  public Integer getNumDeleted() {
    // Boxed, so it is null when the response had no count, and unboxing that into an int throws
    // NullPointerException.
    return numDeleted;
  }

  /**
   * Narrows the return type for chaining.
   */
  @Override
  public RemoveAttachmentsResponse set(String fieldName, Object value) {
    return (RemoveAttachmentsResponse) super.set(fieldName, value);
  }

  @Override
  public RemoveAttachmentsResponse clone() {
    return (RemoveAttachmentsResponse) super.clone();
  }

}
