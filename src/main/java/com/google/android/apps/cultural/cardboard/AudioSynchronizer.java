package com.google.android.apps.cultural.cardboard;

/** Starts a column's audio once its visuals are shown, so that the two begin together. */
public interface AudioSynchronizer {

  void startAudioTrack();
}
