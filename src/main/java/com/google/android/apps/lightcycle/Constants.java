package com.google.android.apps.lightcycle;

/** Constants shared by the panorama renderers. */
public final class Constants {

  /** The clear color behind panoramas, as RGBA. */
  public static final float[] BACKGROUND_BLACK = {0.0f, 0.0f, 0.0f, 1.0f};

  private Constants() {}
}
