// Stand-in for the YouTube player API (com.google.android.youtube.player), which can't be had
// here: why a player could not be initialized.
package com.google.android.youtube.player;

/** The outcome of initializing a player. */
public enum YouTubeInitializationResult {
  SUCCESS,
  INTERNAL_ERROR
}
