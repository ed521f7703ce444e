// Stand-in for the panorama capture engine's native library, which can't be had here: the gyro
// calibration works out the gyroscope's bias from the rotation integrated at rest.
package com.google.android.apps.lightcycle.panorama;

/** Calls into the capture engine. */
public final class LightCycleNative {

  private LightCycleNative() {}

  public static void StartGyroCalibration(float[] orientationDegrees) {}

  /**
   * Returns the bias, in radians a second: the rotation integrated while the device rested,
   * divided by the time it rested.
   */
  public static float[] EndGyroCalibration(float[] integrated, int numSamples, int millis) {
    float[] bias = new float[3];
    if (numSamples > 0 && millis > 0) {
      for (int i = 0; i < 3; i++) {
        bias[i] = integrated[i] * 1000f / millis;
      }
    }
    return bias;
  }

  public static void SetSensorMovementTooFast(boolean tooFast) {}
}
