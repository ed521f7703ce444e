package com.google.android.libraries.location.beacon.shared;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/** The device's Bluetooth adapter. */
final class BtUtils {

  /** The adapter, or null on a device without Bluetooth. */
  static BluetoothAdapter getBluetoothAdapter(Context context) {
    BluetoothManager manager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    return manager == null ? null : manager.getAdapter();
  }

  static boolean isBluetoothEnabled(BluetoothAdapter adapter) {
    return adapter.isEnabled();
  }

  private BtUtils() {}
}
