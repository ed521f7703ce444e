package com.google.android.apps.cultural.util;

/**
 * Static holder for YouTube developer key.
 */
public class YouTubeDeveloperKey {
  /**
   * A compile-time constant, so it is inlined into the classes that read it. Changing it requires
   * recompiling them.
   */
  public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
}
