package com.google.android.libraries.location.beacon.shared;

import java.util.List;

/**
 * Interface for caching Beacon attachments by BeaconId.
 */
interface AttachmentCache {
  /**
   * Retrieves all BeaconAttachments associated with the given beacon id.
   * 
   * @param beaconIdHashCode the hashcode of the BeaconId
   * @return the list of attachments cached for that beacon id, or null
   * if there are no items in the cache for the requested beacon id.
   */
  public List<BeaconAttachment> get(int beaconIdHashCode);

  /**
   * Adds the attachments to the given beacon id in the cache.
   * 
   * @param beaconIdHashCode the hashcode of the BeaconId to which all of the
   *  attachments will be associated
   * @param beaconAttachments the list of attachments to add
   */
  public void put(int beaconIdHashCode, List<BeaconAttachment> beaconAttachments);
  
  /**
   * Tracks a list of BeaconIds that, if unique and not previously tracked
   * by the cache, ensures that the cache will at least try to get their
   * attachments again at least once later.
   * 
   * @param requestedBeaconIds the list of unique BeaconIds that are being tracked
   *  to make sure they get retried later on, if they haven't been before.
   */
  public void cacheErrors(List<BeaconId> requestedBeaconIds);
}
