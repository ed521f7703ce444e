/*
 * Implements DBSourcer with no storage: every lookup reports nothing cached, and every write,
 * expiry, purge or clear does nothing.
 */
package com.google.android.apps.cultural.content.sourcer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A {@link DBSourcer} that does nothing.
 */
public class EmptyDBSourcer implements DBSourcer {

  @Override
  public ListenableFuture<byte[]> get(SourceEntry sourceEntry) {
    // Returns a future of null, the same value AndroidDBSourcer.get gives when no row matches.
    return Futures.immediateFuture(null);
  }

  @Override
  public List<byte[]> getAllById(String exhibitItemId) {
    // Each call returns a new, empty and mutable collection, so a caller that adds to it does not
    // affect later calls.
    return Lists.newArrayList();
  }

  @Override
  public Set<String> getResourceIds(String exhibitId, String exhibitHash) {
    return Sets.newHashSet();
  }

  @Override
  public void put(SourceEntry sourceEntry) {}

  @Override
  public Map<String, String> getCachedExhibits() {
    return Maps.newHashMap();
  }

  @Override
  public void purgeOldExhibits(long keepTime, TimeUnit unit) {}

  @Override
  public void forceExhibitToExpire(String exhibitId, String exhibitHash) {}

  @Override
  public void purgeOldExhibitCovers(long keepTime, TimeUnit unit) {}

  @Override
  public void purgeExhibitHashMismatch(SourceEntry sourceEntry) {}

  @Override
  public void clearAllCachedData() {}
}
