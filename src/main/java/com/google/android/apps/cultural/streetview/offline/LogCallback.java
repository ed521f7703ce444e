package com.google.android.apps.cultural.streetview.offline;

/** Told of the offline store's notable events, to log them. */
public interface LogCallback {

  /** The server's takedown messages were lost, so every stored panorama was invalidated. */
  void logServerSyncLost();
}
