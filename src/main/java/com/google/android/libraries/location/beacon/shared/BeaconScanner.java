package com.google.android.libraries.location.beacon.shared;

import java.util.Set;

/**
 * Scans for beacons and reports them through a {@link BeaconCallback}.
 */
public interface BeaconScanner {

  /**
   * The current supported types of beacons.
   */
  public enum BeaconType {
    /**
     * These scan families are declared apart from BeaconId's int type codes. Adding one here adds
     * no BeaconId type or name.
     */
    ZIPBEACON,
    IBEACON,
    ALTBEACON
  }

  /**
   * Priority for scanning.
   */
  public enum Priority {
    /**
     * Scan using as little power as possible.
     */
    LOW_POWER,

    /**
     * Scan using a balanced amount of power.
     */
    BALANCED,

    /**
     * Scan as fast as possible.
     */
    LOW_LATENCY,

    /**
     * Scan without using additional power.
     */
    ZERO_POWER,

    /**
     * Do not scan for any beacons.
     */
    NONE
  }

  /**
   * Interface for callback.
   */
  public interface BeaconCallback {
    /**
     * Alert when a new beacon is found.
     * @param result Result of the scan.
     */
    void onBeaconFound(BeaconScanResult result);

    /**
     * Alert when an existing beacon's result is updated.
     * @param result Result of the scan.
     */
    void onBeaconUpdate(BeaconScanResult result);

    /**
     * Alert when a beacon is lost.
     * @param result Result of the scan.
     */
    void onBeaconLost(BeaconScanResult result);

    /**
     * Report any errors.
     * @param error An error.
     */
    void onScanError(ErrorCode error);
  }

  /**
   * Set the callback.
   */
  void setCallback(BeaconCallback callback);

  /**
   * Set the priority.
   */
  void setScanPriority(Priority priority);

  /**
   * Set the beacon types to scan for.
   */
  void setBeaconTypes(Set<BeaconType> beaconTypes);

  /**
   * Start scanning.
   */
  void start();

  /**
   * Stop scanning.
   */
  void stop();

  /**
   * Clear all current beacon scans.
   */
  void clearScanResults();
}
