/*
 * Holds an OS scanner container that may be absent and forwards start and stop calls to it when
 * present. Until reset is called again, calls made while it is absent return false after only a
 * log line. Each forwarded call first logs the adapter's LE state, read by reflection. A delegate
 * that reports failure is dropped, so later calls do nothing until reset.
 */
package com.google.android.libraries.bluetoothle.scan.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build.VERSION_CODES;

import com.google.android.libraries.bluetoothle.scan.util.AndroidReflectionUtils;
import com.google.android.libraries.bluetoothle.scan.util.Logger;

import java.util.List;

/**
 * Delayed-construction container for an OS Bluetooth LE scanner.
 *
 * <p>The delegate scanner is dropped when a call on it fails and is rebuilt from the {@link
 * BluetoothAdapter} on {@link #reset()}.
 *
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
public class LazyOsScannerContainer implements OsScannerContainer {
  /**
   * Null when the adapter had no scanner at the last build or after a failed call.
   */
  private OsScannerContainer delegateScanner;
  private final BluetoothAdapter btAdapter;

  public LazyOsScannerContainer(BluetoothAdapter btAdapter) {
    this.btAdapter = btAdapter;
    // The first build attempt happens at construction; a null result is kept as is.
    this.delegateScanner = maybeBuildScanner();
  }

  @Override
  public boolean startScan(
      List<android.bluetooth.le.ScanFilter> osFilters,
      android.bluetooth.le.ScanSettings osSettings,
      android.bluetooth.le.ScanCallback osCallback) {
    if (delegateScanner != null) {
      String leState =
          String.valueOf(AndroidReflectionUtils.invokeIntegerMethod(btAdapter, "getLeState"));
      StringBuilder sb =
          new StringBuilder(46 + String.valueOf(leState).length())
              .append("Starting scan on delegate scanner - BT state: ");
      sb.append(leState);
      Logger.logInfo(sb.toString());
      boolean result = delegateScanner.startScan(osFilters, osSettings, osCallback);
      if (!result) {
        Logger.logInfo("Starting scan on delegate scanner failed");
        // Once dropped, the OS scanner is not used again until reset; on a failed start,
        // DefaultOsScannerContainer has already sent onScanFailed to the callback.
        delegateScanner = null;
      }
      return result;
    } else {
      // Here the callback is not notified; only false signals that nothing started.
      Logger.logInfo("Delegate scanner is not available - startScan ignored");
      return false;
    }
  }

  @Override
  public boolean stopScan(android.bluetooth.le.ScanCallback osCallback) {
    if (delegateScanner != null) {
      String leState =
          String.valueOf(AndroidReflectionUtils.invokeIntegerMethod(btAdapter, "getLeState"));
      StringBuilder sb =
          new StringBuilder(46 + String.valueOf(leState).length())
              .append("Stopping scan on delegate scanner - BT state: ");
      sb.append(leState);
      Logger.logInfo(sb.toString());
      boolean result = delegateScanner.stopScan(osCallback);
      if (!result) {
        Logger.logInfo("Stopping scan on delegate scanner failed");
        // A failed stop also drops the delegate.
        delegateScanner = null;
      }
      return result;
    } else {
      Logger.logInfo("Delegate scanner is not available - stopScan ignored");
      return false;
    }
  }

  @Override
  public void reset() {
    // Always replaces the delegate, even a working one, with a fresh container.
    delegateScanner = maybeBuildScanner();
    StringBuilder sb = new StringBuilder(40);
    sb.append("Resetting - new scanner available: ").append(delegateScanner != null);
    Logger.logInfo(sb.toString());
  }

  private OsScannerContainer maybeBuildScanner() {
    BluetoothLeScanner osScanner = btAdapter.getBluetoothLeScanner();
    // A null scanner from the adapter leaves the delegate null.
    if (osScanner != null) {
      return new DefaultOsScannerContainer(osScanner);
    } else {
      return null;
    }
  }
}
