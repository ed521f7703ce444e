package com.google.android.apps.cultural.content.sourcer;

/** A {@link Sourcer} that also keeps the entries it is given. */
public interface WritableSourcer extends Sourcer {

  /** Keeps the entry's bytes, replacing those kept for the same entry. */
  void put(SourceEntry sourceEntry);

  void clearAllCachedData();
}
