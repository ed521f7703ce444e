package com.google.android.apps.lightcycle.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Applications should set the stitching memory budget via the computeStitchingMemoryMb method so
 * that constraints on the available memory space are taken into account.
 */
public class MemoryUtil {
  static final int STITCHING_MEMORY_MIN_MB = 100;
  static final int STITCHING_MEMORY_MAX_MB = 375;

  static final int DEVICE_HEAP_MIN_MB = 96;
  static final int DEVICE_HEAP_MAX_MB = 256;

  /**
   * Scales the ideal value for stitching memory between the minimum and maximum interval values,
   * relative to the amount of memory available to the JVM heap, such that as the heap available to
   * the application increases so does the ideal memory to use for stitching.
   */
  public static int computeStitchingMemoryMb(Context context) {
    return computeScaledMemoryMb(context, STITCHING_MEMORY_MIN_MB, STITCHING_MEMORY_MAX_MB);
  }

  public static int computeScaledMemoryMb(Context context, int memoryMbMin, int memoryMbMax) {
    ActivityManager activityManager =
        (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

    // Per-app heap limit in MB, not total device memory.
    int deviceHeapMb = activityManager.getMemoryClass();

    // Rounds to the nearest MB, so 237.5 becomes 238.
    return Math.round(interpolate(
        memoryMbMin, memoryMbMax, DEVICE_HEAP_MIN_MB, DEVICE_HEAP_MAX_MB, deviceHeapMb));
  }

  private static float clamp(float x, float min, float max) {
    return Math.max(min, Math.min(x, max));
  }

  private static float interpolate(float start, float end, float alpha) {
    return start + (end - start) * alpha;
  }

  private static float interpolate(
      float start, float end, float xMin, float xMax, float x) {
    // The heap is clamped to the device range first, so the result stays within start and end. A
    // 176 MB heap gives alpha (176 - 96) / 160 = 0.5, so 100 + 275 * 0.5 = 237.5.
    return interpolate(start, end, (clamp(x, xMin, xMax) - xMin) / (xMax - xMin));
  }
}
