/*
 * Shares one platform BLE scan among many library clients. startScan and stopScan change the
 * client set in the client manager, then restartOsScan stops any running platform scan and starts
 * a new one from the manager's merged filters and highest-priority scan mode. Platform sightings
 * come back through osCallback, are turned into library results by fromOs, and are routed by
 * device address through the client manager. The osScanRunning flag is shared by the synchronized
 * methods and the platform callback, and this scanner's monitor guards it.
 */
package com.google.android.libraries.bluetoothle.scan.impl;

import android.annotation.TargetApi;
import android.content.Context;

import com.google.android.libraries.bluetoothle.scan.BluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.manager.BleStateReceiver;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeScanClient;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeScanClientManager;
import com.google.android.libraries.bluetoothle.scan.util.Logger;
import com.google.android.libraries.bluetoothle.scan.util.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The scanner of Android L and later: one platform scan, with the filters and the most demanding
 * scan mode of all clients, whose sightings the client manager hands to each matching client.
 */
@TargetApi(21)
public class LBluetoothLeScannerCompat extends BluetoothLeScannerCompat {

  protected final BluetoothLeScanClientManager clientManager;
  private final OsScannerContainer osScanner;
  private final boolean opportunisticScanSupported;
  /**
   * True only between a successful platform start and the next stop, failure or reset; it tells
   * restartOsScan whether a scan must be stopped first.
   */
  private boolean osScanRunning;

  private final android.bluetooth.le.ScanCallback osCallback =
      new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult osResult) {
          // A result without a device is still forwarded, with a null address.
          String address = osResult.getDevice() == null ? null : osResult.getDevice().getAddress();
          clientManager.onScanResult(address, fromOs(osResult));
        }

        @Override
        public void onScanFailed(int errorCode) {
          Logger.logError("Platform scan failed: " + errorCode);
          // The platform may call back on another thread, so the flag is cleared under the same
          // lock that the synchronized methods hold, and the next restart won't stop a scan that
          // already ended.
          synchronized (LBluetoothLeScannerCompat.this) {
            osScanRunning = false;
          }
        }
      };

  public LBluetoothLeScannerCompat(Context context, OsScannerContainer osScanner,
      BleStateReceiver bleStateReceiver, boolean opportunisticScanSupported) {
    // Builds its own client manager on the system clock and shares the BLE state receiver with the
    // base class.
    this(osScanner, new BluetoothLeScanClientManager(context, new SystemClock(), bleStateReceiver),
        bleStateReceiver, opportunisticScanSupported);
  }

  public LBluetoothLeScannerCompat(OsScannerContainer osScanner,
      BluetoothLeScanClientManager clientManager, BleStateReceiver bleStateReceiver,
      boolean opportunisticScanSupported) {
    super(bleStateReceiver);
    this.osScanner = osScanner;
    this.clientManager = clientManager;
    this.opportunisticScanSupported = opportunisticScanSupported;
  }

  @Override
  public synchronized boolean startScan(
      List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
    BluetoothLeScanClient client = clientManager.addClient(filters, settings, callback);
    // A null client means the manager refused the registration, and the platform scan is left as
    // it was.
    if (client == null) {
      return false;
    }
    return restartOsScan();
  }

  @Override
  public synchronized void stopScan(ScanCallback callback) {
    clientManager.removeClient(callback);
    // Restarting after the last client leaves turns the platform scan off; the result is ignored
    // here.
    restartOsScan();
  }

  /** Runs the platform scan that the clients need, or none. */
  private boolean restartOsScan() {
    if (osScanRunning) {
      osScanner.stopScan(osCallback);
      osScanRunning = false;
    }
    int scanMode = clientManager.getHighestPriorityScanMode();
    // A negative mode means no client needs a scan, and an opportunistic mode without platform
    // support has nothing to run; both count as success with no platform scan running.
    if (scanMode < 0 || (scanMode == 3 && !opportunisticScanSupported)) {
      return true;
    }
    // Only the scan mode carries over, so the report delay stays 0 and the platform reports
    // sightings one by one; mode 3 becomes -1 in toOs.
    ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
    // The filter set is copied into a list, and an empty set becomes null, which the platform
    // takes as matching every device.
    osScanRunning = osScanner.startScan(
        toOs(new ArrayList<>(clientManager.getCumulativeFilters())), settings.toOs(), osCallback);
    return osScanRunning;
  }

  /** Delivers what is due, such as batches and lost devices. */
  protected void onDeviceAwake() {
    clientManager.onDeviceAwake();
  }

  @Override
  protected synchronized void notifyBleAvailable() {
    // Once BLE is back, the old platform scan is gone, so clearing the flag stops restartOsScan
    // from stopping it a second time.
    osScanner.reset();
    osScanRunning = false;
    restartOsScan();
  }

  /** The platform's filters for the library's; null, a match of all, for no filters. */
  public static List<android.bluetooth.le.ScanFilter> toOs(List<ScanFilter> filters) {
    if (filters == null || filters.isEmpty()) {
      return null;
    }
    List<android.bluetooth.le.ScanFilter> osFilters = new ArrayList<>();
    for (ScanFilter filter : filters) {
      osFilters.add(filter.toOs());
    }
    return osFilters;
  }

  /** The library's result for the platform's, timed in nanoseconds since the epoch. */
  public static ScanResult fromOs(android.bluetooth.le.ScanResult osResult) {
    android.bluetooth.le.ScanRecord osRecord = osResult.getScanRecord();
    // The platform stamps results on the elapsed-realtime clock, so the age is moved onto the wall
    // clock: elapsed now 5,000,000,000 ns, stamp 4,800,000,000 ns, age 200 ms; wall time 1,000,000
    // ms gives 1,000,000,000,000,000 - 200,000,000 = 999,999,800,000,000 ns.
    long ageNanos = android.os.SystemClock.elapsedRealtimeNanos() - osResult.getTimestampNanos();
    long timestampNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - ageNanos;
    return new ScanResult(osResult.getDevice(),
        osRecord == null ? null : ScanRecord.parseFromBytes(osRecord.getBytes()),
        osResult.getRssi(), timestampNanos);
  }
}
