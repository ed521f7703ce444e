package com.google.android.libraries.location.beacon.shared;

import java.util.List;

/**
 * AttachmentCache implementation that essentially disables caching and leaves
 * all queries unanswered.
 */
public class AlwaysEmptyAttachmentCache implements AttachmentCache {
  @Override
  public List<BeaconAttachment> get(int beaconIdHashCode) {
    return null;
  }

  @Override
  public void put(int beaconIdHashCode, List<BeaconAttachment> beaconAttachments) {  }

  /**
   * Not part of AttachmentCache and ignores its input.
   */
  public void put(List<BeaconAttachment> attachments) {  }

  @Override
  public void cacheErrors(List<BeaconId> beaconIds) {  }
}
