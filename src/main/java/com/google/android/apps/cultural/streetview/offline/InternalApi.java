package com.google.android.apps.cultural.streetview.offline;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/** What the server's cloud messages do to the offline Street View store. */
public interface InternalApi {

  /** Invalidates every stored panorama and thumbnail; returns the number of panoramas. */
  int handleServerSyncLost();

  /** Invalidates the stored panoramas that the filter holds; returns their number. */
  int handlePanoramaTakedown(ExistenceFilter existenceFilter);

  /** Invalidates the listed panoramas; returns their number. */
  int handlePanoramaTakedown(List<String> panoIds);

  /** Counts the validity of the stored panoramas from the given time. */
  void extendValidityUsingBaseline(long timestampMillis);

  /** Starts refetching the invalidated panoramas. */
  void beginRevalidation();

  /** Refetches the next batch; the future gives its size, 0 when none are left. */
  ListenableFuture<Integer> revalidateBatch();
}
