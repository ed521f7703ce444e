package com.google.android.libraries.bluetoothle.scan;

import java.util.List;

/** Receives the results of a scan. */
public abstract class ScanCallback {

  /** The scan could not start: Bluetooth is off. */
  public static final int SCAN_FAILED_BLUETOOTH_DISABLED = 5;
  public static final int SCAN_FAILED_INTERNAL_ERROR = 3;

  /**
   * A device was seen: callbackType 1 for each sighting, 2 for the first sighting of a device.
   */
  public void onScanResult(int callbackType, ScanResult result) {}

  /** The results of a batch scan, oldest first. */
  public void onBatchScanResults(List<ScanResult> results) {}

  /** A device was not seen for the scan's lost delay. */
  public void onDeviceLost(String address) {}

  public void onScanFailed(int errorCode) {}
}
