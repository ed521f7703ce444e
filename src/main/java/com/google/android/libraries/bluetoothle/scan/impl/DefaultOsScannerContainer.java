/*
 * Wraps a platform BluetoothLeScanner so start and stop calls do not throw: a successful call
 * returns true, and any exception is logged with a coarse Android release label and turned into a
 * false result.
 */
package com.google.android.libraries.bluetoothle.scan.impl;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import com.google.android.libraries.bluetoothle.scan.util.Logger;

import java.util.List;

/**
 * Container for an OS Bluetooth LE scanner.
 *
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
public class DefaultOsScannerContainer implements OsScannerContainer {

  private final BluetoothLeScanner osScanner;

  public DefaultOsScannerContainer(BluetoothLeScanner osScanner) {
    this.osScanner = osScanner;
  }

  /**
   * On failure the caller's callback also gets onScanFailed with SCAN_FAILED_INTERNAL_ERROR before
   * false is returned, so the return value and the callback both report it.
   */
  @Override
  public boolean startScan(
      List<android.bluetooth.le.ScanFilter> osFilters,
      android.bluetooth.le.ScanSettings osSettings,
      android.bluetooth.le.ScanCallback osCallback) {
    try {
      osScanner.startScan(osFilters, osSettings, osCallback);
      return true;
    } catch (Exception e) {
      String version = getVersionLetter();
      // The builder capacity 49 is the length of the two fixed strings, 26 plus 23 characters, so
      // only the label's length is added.
      Logger.logError(
          new StringBuilder(49 + String.valueOf(version).length())
              .append("Exception caught calling '")
              .append(version)
              .append("' osScanner.startScan()")
              .toString(),
          e);
      osCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    }

    return false;
  }

  /** Stops the scan, catching any exception thrown by the OS scanner. */
  @Override
  public boolean stopScan(android.bluetooth.le.ScanCallback osCallback) {
    try {
      osScanner.stopScan(osCallback);
      return true;
    } catch (Exception e) {
      String version = getVersionLetter();
      Logger.logError(
          new StringBuilder(48 + String.valueOf(version).length())
              .append("Exception caught calling '")
              .append(version)
              .append("' osScanner.stopScan()")
              .toString(),
          e);
    }
    return false;
  }

  /**
   * Maps SDK_INT to a label used only in log text: below 21 gives pre-L, 21 gives L, 22 gives
   * L_MR1, and 23 or higher gives M+.
   */
  private String getVersionLetter() {
    return (VERSION.SDK_INT < 21
        ? "pre-L"
        : (VERSION.SDK_INT == 21 ? "L" : (VERSION.SDK_INT == 22 ? "L_MR1" : "M+")));
  }

  /**
   * The wrapped scanner is fixed at construction, so there is nothing to rebuild.
   */
  @Override
  public void reset() {
    // Nothing to do
  }
}
