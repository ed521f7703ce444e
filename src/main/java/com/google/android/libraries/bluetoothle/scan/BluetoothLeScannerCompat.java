package com.google.android.libraries.bluetoothle.scan;

import com.google.android.libraries.bluetoothle.scan.manager.BleStateReceiver;

import java.util.List;

/**
 * Scans for BLE advertisements on any Android version: serial scans report each sighting, batch
 * scans (a report delay) report the sightings of each delay together.
 */
public abstract class BluetoothLeScannerCompat implements BleStateReceiver.Callback {

  protected BluetoothLeScannerCompat(BleStateReceiver bleStateReceiver) {
    bleStateReceiver.addCallback(this);
  }

  /**
   * Starts a scan for the filters (all advertisements when null or empty); returns whether it
   * started.
   */
  public abstract boolean startScan(
      List<ScanFilter> filters, ScanSettings settings, ScanCallback callback);

  public abstract void stopScan(ScanCallback callback);

  /** Bluetooth has come on: scans can run again. */
  protected abstract void notifyBleAvailable();

  @Override
  public void onBluetoothEnabled() {
    notifyBleAvailable();
  }

  @Override
  public void onBleOnlyEnabled() {
    notifyBleAvailable();
  }

  @Override
  public void onBluetoothDisabled() {}
}
