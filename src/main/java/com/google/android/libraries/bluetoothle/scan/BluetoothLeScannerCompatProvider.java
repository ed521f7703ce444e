package com.google.android.libraries.bluetoothle.scan;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.google.android.libraries.bluetoothle.scan.fused.FusedBatchScanner;
import com.google.android.libraries.bluetoothle.scan.impl.JbBluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.impl.LBluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.impl.LazyOsScannerContainer;
import com.google.android.libraries.bluetoothle.scan.manager.BleStateReceiver;

/** Picks the scanner for the device. */
public final class BluetoothLeScannerCompatProvider {

  /**
   * Returns the platform's scanner (Android L and later) when the native API may be used, fused
   * with batching when asked; else the library's own scan cycles over the older API.
   */
  public static BluetoothLeScannerCompat getBluetoothLeScannerCompat(Context context,
      boolean canUseNativeApi, boolean useFusedBatching, boolean canUseBleOnly,
      boolean opportunisticScanSupported) {
    BleStateReceiver bleStateReceiver = new BleStateReceiver(context, canUseBleOnly);
    BluetoothManager bluetoothManager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (canUseNativeApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      LazyOsScannerContainer osScanner = new LazyOsScannerContainer(bluetoothManager.getAdapter());
      return useFusedBatching
          ? new FusedBatchScanner(context, osScanner, bleStateReceiver)
          : new LBluetoothLeScannerCompat(
              context, osScanner, bleStateReceiver, opportunisticScanSupported);
    }
    return new JbBluetoothLeScannerCompat(context, bluetoothManager,
        (PowerManager) context.getSystemService(Context.POWER_SERVICE), bleStateReceiver);
  }

  private BluetoothLeScannerCompatProvider() {}
}
