// Stand-in for the YouTube player API (com.google.android.youtube.player), which can't be had
// here: the player of an initialized fragment, with the called members only.
package com.google.android.youtube.player;

/** Plays YouTube videos. */
public interface YouTubePlayer {

  /** How much of the player's controls show. */
  enum PlayerStyle {
    DEFAULT,
    MINIMAL,
    CHROMELESS
  }

  /** What a player is initialized from. */
  interface Provider {}

  /** Told when initialization ends. */
  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
  }

  void setPlayerStyle(PlayerStyle style);

  /** Loads the video without playing it. */
  void cueVideo(String videoId);

  void cueVideo(String videoId, int startTimeMillis);
}
