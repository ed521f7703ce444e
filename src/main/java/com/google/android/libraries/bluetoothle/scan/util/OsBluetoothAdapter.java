package com.google.android.libraries.bluetoothle.scan.util;

import android.bluetooth.BluetoothAdapter;

/**
 * The platform's Bluetooth adapter, with its BLE-only ("always available") mode, which newer
 * platforms have as hidden members.
 */
public class OsBluetoothAdapter {

  private final BluetoothAdapter adapter;

  public OsBluetoothAdapter(BluetoothAdapter adapter) {
    this.adapter = adapter;
  }

  public boolean isBtEnabled() {
    return adapter != null && adapter.isEnabled();
  }

  /** The adapter's state, counting the BLE-only states where the platform has them. */
  public int getBleState() {
    if (adapter == null) {
      return BluetoothAdapter.STATE_OFF;
    }
    Integer leState = AndroidReflectionUtils.invokeIntegerMethod(adapter, "getLeState");
    return leState != null ? leState : adapter.getState();
  }

  public boolean isBleAlwaysAvailableSupported() {
    return adapter != null && Boolean.TRUE.equals(
        AndroidReflectionUtils.invokeBooleanMethod(adapter, "isBleScanAlwaysAvailable"));
  }

  /** Turns on BLE alone; returns whether that started. */
  public boolean maybeEnableOnlyBle() {
    return adapter != null
        && Boolean.TRUE.equals(AndroidReflectionUtils.invokeBooleanMethod(adapter, "enableBLE"));
  }

  public boolean maybeDisableOnlyBle() {
    return adapter != null
        && Boolean.TRUE.equals(AndroidReflectionUtils.invokeBooleanMethod(adapter, "disableBLE"));
  }
}
