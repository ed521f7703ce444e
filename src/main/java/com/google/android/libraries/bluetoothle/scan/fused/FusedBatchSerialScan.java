package com.google.android.libraries.bluetoothle.scan.fused;

import android.annotation.TargetApi;

import com.google.android.libraries.bluetoothle.scan.BluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.util.Clock;
import com.google.android.libraries.bluetoothle.scan.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * A scan mode used by Fused Batch Scanning which delivers results via a standard BLE scan that
 * runs for a limited time after it was last started.
 */
@TargetApi(18)
class FusedBatchSerialScan {

  public interface Callback {
    public void onSerialScanResult(ScanResult sample);
  }

  /**
   * Each start() keeps the scan running for at least this long afterwards.
   */
  static final long DEFAULT_SCAN_DURATION = TimeUnit.SECONDS.toMillis(5);

  final ScanCallback internalCallback;

  private long scanDurationMillis = DEFAULT_SCAN_DURATION;

  /** 0 means it is not active; otherwise it is the last start time + scanDurationMillis */
  private long endTimestampMillis = 0;

  private final Clock clock;

  FusedBatchSerialScan(Clock clock, final Callback callback) {
    this.clock = clock;
    this.internalCallback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        callback.onSerialScanResult(result);
      }
    };
  }

  public void start(BluetoothLeScannerCompat scanner) {
    if (!isScanning()) {
      // we should actually request the scan start
      ScanSettings settings = new ScanSettings.Builder()
          .setScanMode(2)
          .build();
      Logger.logInfo("BLE 'L' FusedBatchSerialScan starting");
      scanner.startScan(null, settings, internalCallback);
    }
    // Set on every call, so repeated starts slide the end time. A start at 100000 ms followed by
    // another at 103000 ms moves the end from 105000 to 108000 ms.
    endTimestampMillis = clock.elapsedRealtimeMillis() + scanDurationMillis;
  }

  /**
   * Stops the scan and resets the end timestamp regardless of the current state.
   */
  public void stop(BluetoothLeScannerCompat scanner) {
    // Cleared whether or not a scan was running, so isScanning() is false afterwards.
    endTimestampMillis = 0;
    scanner.stopScan(internalCallback);
  }

  public boolean checkIfScanShouldStop() {
    // Nothing stops the scan when time runs out; the owner has to poll this and call stop().
    return endTimestampMillis != 0 && endTimestampMillis <= clock.elapsedRealtimeMillis();
  }

  /**
   * Whether a serial scan is in progress.
   */
  public boolean isScanning() {
    return endTimestampMillis != 0;
  }
}
