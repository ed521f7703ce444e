package com.google.android.libraries.bluetoothle.scan.util;

/**
 * Relates signal strength to distance with the log-distance path loss model in free space:
 * rssi = txPowerAt1m - 10 * 2 * log10(distance).
 */
public final class RangingUtils {

  private static final double PATH_LOSS_EXPONENT = 2.0;

  /** The distance in meters at which a beacon calibrated at txPower (at 1 m) gives the RSSI. */
  public static double distanceFromRssi(Integer rssi, Integer txPower) {
    return Math.pow(10, (txPower - rssi) / (10 * PATH_LOSS_EXPONENT));
  }

  /** The RSSI that a beacon calibrated at txPower (at 1 m) gives at the distance. */
  public static Integer rssiFromDistance(double distanceMeters, Integer txPower) {
    return (int) Math.round(txPower - 10 * PATH_LOSS_EXPONENT * Math.log10(distanceMeters));
  }

  private RangingUtils() {}
}
