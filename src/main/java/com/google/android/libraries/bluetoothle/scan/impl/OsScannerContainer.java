/*
 * Common contract for OS-level LE scanning: start and stop return whether the call succeeded, and
 * reset lets an implementation rebuild its scanner.
 */
package com.google.android.libraries.bluetoothle.scan.impl;

import java.util.List;

/**
 * OS BluetoothLeScanner/legacy equivalent.
 *
 */
public interface OsScannerContainer {
  boolean startScan(
          List<android.bluetooth.le.ScanFilter> osFilters,
          android.bluetooth.le.ScanSettings osSettings,
          android.bluetooth.le.ScanCallback osCallback);

  boolean stopScan(android.bluetooth.le.ScanCallback osCallback);

  void reset();
}
