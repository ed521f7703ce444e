package com.google.android.libraries.location.beacon.shared;

import android.util.LruCache;

import com.google.android.libraries.bluetoothle.scan.util.Clock;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is threadsafe. It tries to imitate a LruCache, so only items that have not been
 * used recently will be bumped out.
 */
class AttachmentCacheImpl implements AttachmentCache {
  /**
   * The lruCache lock guards both maps. insertionTimes is keyed by attachment hash codes, or by the
   * beacon id hash code for error placeholders.
   */
  private final Clock clock;
  private final LruCache<Integer, List<BeaconAttachment>> lruCache;
  private Map<Integer, Long> insertionTimes;
  private final long expiryMillis;

  /**
   * Constructs an AttachmentCacheImpl.
   */
  AttachmentCacheImpl(Clock clock, Settings settings) {
    this.clock = Preconditions.checkNotNull(clock);
    this.expiryMillis = settings.getAttachmentCacheDefaultTtlMillis();
    this.lruCache = new LruCache<Integer, List<BeaconAttachment>>(
        settings.getAttachmentCacheCapacity()) {
      @Override
      protected void entryRemoved(boolean evicted, Integer key, List<BeaconAttachment> oldValue,
          List<BeaconAttachment> newValue) {
        if (newValue != null) {
          return;
        }
        if (oldValue.isEmpty()) {
          insertionTimes.remove(key);
        }
        for (BeaconAttachment attachment : oldValue) {
          insertionTimes.remove(attachment.hashCode());
        }
      }
    };
    insertionTimes = Maps.newHashMapWithExpectedSize(settings.getAttachmentCacheCapacity());
  }

  /**
   * Returns a copy, so callers cannot change the cached list. One expired attachment drops the
   * whole entry and returns null.
   */
  @Override
  public List<BeaconAttachment> get(int beaconIdHashCode) {
    synchronized (lruCache) {
      List<BeaconAttachment> beaconAttachments = lruCache.get(beaconIdHashCode);

      if (beaconAttachments == null) {
        return null;

      } else if (beaconAttachments.isEmpty() && isExpired(beaconIdHashCode)) {
        // Clear the cache entry for this beacon id.
        invalidate(beaconIdHashCode);
        return null;

      } else {
        List<BeaconAttachment> bas = new ArrayList<BeaconAttachment>();

        for (BeaconAttachment attachment : beaconAttachments) {
          //If the attachment has expired, clear the cache and just return null.
          if (isExpired(attachment)) {
            invalidate(beaconIdHashCode);
            return null;
          }
          bas.add(attachment);
        }
        return bas;
      }
    }
  }

  /**
   * New lists are stored as given; later puts append to that stored list in place. Every
   * attachment in the call gets the same insertion time.
   */
  @Override
  public void put(int beaconIdHashCode, List<BeaconAttachment> beaconAttachments) {
    synchronized (lruCache) {
      if (beaconAttachments == null) {
        return;
      }

      List<BeaconAttachment> cachedAttachments = lruCache.get(beaconIdHashCode);

      // if the cache does not contain the key already, just add it.
      if (cachedAttachments == null) {
        lruCache.put(beaconIdHashCode, beaconAttachments);

      } else {
        // add all to what is in the cache.
        cachedAttachments.addAll(beaconAttachments);
        lruCache.put(beaconIdHashCode, cachedAttachments);
      }

      // Add corresponding insertion times for each BeaconAttachment.
      long currentTime = clock.currentTimeMillis();
      // An empty list is the placeholder from cacheErrors. Timing it lets the entry expire after
      // the TTL so the beacon is retried.
      if (beaconAttachments.isEmpty()) {
        insertionTimes.put(beaconIdHashCode, currentTime);
      }
      for (BeaconAttachment attachment : beaconAttachments) {
        insertionTimes.put(attachment.hashCode(), currentTime);
      }
    }
  }

  /**
   * Checks whether or not an object has expired in the cache, based on its insertion time and TTL.
   * An object without a recorded insertion time counts as expired.
   */
  private boolean isExpired(Object key) {
    Long insertionTime = insertionTimes.get(key.hashCode());
    if (insertionTime == null) {
      return true;
    }
    return clock.currentTimeMillis() >= insertionTime + expiryMillis;
  }

  /**
   * Removes an attachment, or empty beacon id, from the cache.
   */
  private void invalidate(int beaconIdHashCode) {
    // The insertion times go with the entry, through entryRemoved.
    lruCache.remove(beaconIdHashCode);
  }

  /**
   * Each get and put takes the lock separately. Only beacons with no live entry get an empty
   * placeholder.
   */
  @Override
  public void cacheErrors(List<BeaconId> requestedBeaconIds) {
    for (BeaconId requestedBeaconId: requestedBeaconIds) {
      List<BeaconAttachment> attachments = get(requestedBeaconId.hashCode());
      if (attachments == null) {
        List<BeaconAttachment> emptyList = new ArrayList<BeaconAttachment>();
        put(requestedBeaconId.hashCode(), emptyList);
      }
    }
  }
}
