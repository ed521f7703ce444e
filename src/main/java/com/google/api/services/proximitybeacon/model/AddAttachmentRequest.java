package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for AddAttachmentRequest: request to attach data to a beacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class AddAttachmentRequest extends GenericJson {

  /**
   * The attachment to add.
   * The value may be {@code null}.
   */
  @Key
  private BeaconAttachment attachment;

  /**
   * The attachment to add.
   * @param attachment attachment or {@code null} for none
   */
  public AddAttachmentRequest setAttachment(BeaconAttachment attachment) {
    this.attachment = attachment;
    return this;
  }

  @Override
  public AddAttachmentRequest set(String fieldName, Object value) {
    return (AddAttachmentRequest) super.set(fieldName, value);
  }

  @Override
  public AddAttachmentRequest clone() {
    return (AddAttachmentRequest) super.clone();
  }

}
