package com.google.android.apps.cultural.content.sourcer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A {@link WritableSourcer} that also manages cached exhibit data in a database.
 */
public interface DBSourcer extends WritableSourcer {

  /** Returns all cached bytes given an exhibit item id. */
  List<byte[]> getAllById(String exhibitItemId);

  /**
   * Returns all resource ids for the given exhibit id and hash.
   */
  Set<String> getResourceIds(String exhibitId, String exhibitHash);

  /**
   * Forces the cached versions of the given exhibit whose hash differs from the given one to be
   * considered as expired by setting their timestamp to 0.
   */
  void forceExhibitToExpire(String exhibitId, String exhibitHash);

  /**
   * Returns a map from exhibit id to cached exhibit hash.
   */
  Map<String, String> getCachedExhibits();

  /** Purges exhibits stored longer ago than the specified amount. */
  void purgeOldExhibits(long keepTime, TimeUnit unit);

  /** Purges exhibit covers stored longer ago than the specified amount. */
  void purgeOldExhibitCovers(long keepTime, TimeUnit unit);

  /**
   * Removes all exhibits from the timestamp table that match the exhibit id but not the hash
   * from the sourceEntry parameter.
   */
  void purgeExhibitHashMismatch(SourceEntry sourceEntry);

  /** Removes all cached data from the db. */
  @Override
  void clearAllCachedData();
}
