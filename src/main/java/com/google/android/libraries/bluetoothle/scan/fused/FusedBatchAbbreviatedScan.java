package com.google.android.libraries.bluetoothle.scan.fused;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.impl.LBluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.impl.OsScannerContainer;
import com.google.android.libraries.bluetoothle.scan.util.Logger;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A scan mode used by Fused Batch Scanning which delivers truncated batch results from an
 * OS-level BLE scan with the abbreviated scan result type.
 */
@TargetApi(21)
class FusedBatchAbbreviatedScan {

  /**
   * Receives the raw OS batch results, whose scan records may be truncated.
   */
  public interface Callback {
    public void onTruncatedScanResults(List<ScanResult> osResults);
  }

  private final OsScannerContainer osScanner;
  private final ScanCallback osCallback;
  private boolean isStarted;

  FusedBatchAbbreviatedScan(OsScannerContainer osScanner, final Callback callback) {
    this.osScanner = osScanner;
    // Only batch results are forwarded, because onScanResult is not overridden.
    this.osCallback = new ScanCallback() {
      @Override
      public void onBatchScanResults(List<ScanResult> osResults) {
        callback.onTruncatedScanResults(osResults);
      }
    };
  }

  /**
   * Returns true or throws: toOs() raises a RuntimeException when the result type cannot be set.
   */
  boolean start(List<ScanFilter> scanFilters, ScanSettings scanSettings) {
    // Stopping first keeps at most one OS scan registered for osCallback.
    if (isStarted) {
      // cannot start scan again without stopping first
      osScanner.stopScan(osCallback);
    }
    Logger.logInfo("BLE 'L' FusedBatchAbbreviatedScan starting");

    osScanner.startScan(LBluetoothLeScannerCompat.toOs(scanFilters), toOs(scanSettings),
        osCallback);
    this.isStarted = true;
    return true;
  }

  void stop() {
    if (isStarted) {
      Logger.logInfo("BLE 'L' FusedBatchAbbreviatedScan stopping");
      osScanner.stopScan(osCallback);
      isStarted = false;
    }
  }

  /**
   * The OS settings builder's setScanResultType() is not public API, so it is looked up and
   * invoked via reflection.
   */
  private static android.bluetooth.le.ScanSettings toOs(ScanSettings scanSettings) {
    android.bluetooth.le.ScanSettings.Builder builder =
        new android.bluetooth.le.ScanSettings.Builder()
            .setScanMode(scanSettings.getScanMode())
            .setReportDelay(scanSettings.getReportDelayMillis());
    boolean foundMethod = false;
    try {
      Class clazz = builder.getClass();
      // Matching is on the method's string form, so every public method with that name is invoked,
      // not just the first.
      for (Method m : clazz.getMethods()) {
        if (m.toString().contains(".setScanResultType(")) {
          // The value 1 is the same abbreviated type that FusedBatchScanner.isAbbreviated() tests
          // for.
          m.invoke(builder, 1 /* abbreviated */);
          foundMethod = true;
        }
      }
    } catch (Exception e) {
      // a lot of bad things can happen here; just convert them all to a RuntimeException
      throw new RuntimeException("Failed to invoke setScanResultType() via reflection", e);
    }
    if (!foundMethod) {
      throw new RuntimeException("Failed to find setScanResultType() via reflection");
    }
    return builder.build();
  }
}
