package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for AddAttachmentResponse: response to adding an attachment: the attachment as stored.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class AddAttachmentResponse extends GenericJson {

  /**
   * The attachment added.
   * The value may be {@code null}.
   */
  @Key
  private BeaconAttachment attachment;

  /**
   * The attachment added.
   * @return value or {@code null} for none
   */
  public BeaconAttachment getAttachment() {
    return attachment;
  }

  @Override
  public AddAttachmentResponse set(String fieldName, Object value) {
    return (AddAttachmentResponse) super.set(fieldName, value);
  }

  @Override
  public AddAttachmentResponse clone() {
    return (AddAttachmentResponse) super.clone();
  }

}
