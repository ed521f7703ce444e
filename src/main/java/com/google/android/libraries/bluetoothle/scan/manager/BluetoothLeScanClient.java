package com.google.android.libraries.bluetoothle.scan.manager;

import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Client tracking to service the needs of a particular ScanClient.
 */
public abstract class BluetoothLeScanClient {
  /**
   * Tracking data for each client.
   */
  public static class SerialClient extends BluetoothLeScanClient {

    /**
     * Starts with an empty set of seen addresses.
     */
    SerialClient(ScanSettings settings, List<ScanFilter> filtersList, ScanCallback callback) {
      this(settings, filtersList, callback, new HashSet<String>());
    }

    SerialClient(
        ScanSettings settings,
        List<ScanFilter> filtersList,
        ScanCallback callback,
        Set<String> addressesSeen) {
      super(settings, filtersList, callback);
      this.addressesSeen = addressesSeen;
    }

    /** Send tracking data indicating a scan result of some kind happened. */
    public void sendOnScan(boolean newDevice, ScanResult result) {
      // 2 = first match, 1 = all matches
      final int callbackType;
      if (newDevice) {
        callbackType = 2;
      } else {
        callbackType = 1;
      }
      // Exceptions from the client's callback are logged and swallowed, so one failing listener
      // cannot break the delivery loop.
      try {
        this.callback.onScanResult(callbackType, result);
      } catch (Exception except) {
        Logger.logError("Failure while delivering scan result", except);
      }
    }

    public void sendOnLost(String address) {
      try {
        // Exceptions from the listener are logged, not rethrown.
        this.callback.onDeviceLost(address);
      } catch (Exception exception) {
        Logger.logError("Failure while sending 'lost' scan result to listener", exception);
      }
    }

    public final Set<String> addressesSeen;
  }

  /**
   * Tracking data for each batch scanning client.
   */
  public static class BatchClient extends BluetoothLeScanClient {

    BatchClient(
        ScanSettings settings,
        List<ScanFilter> filtersList,
        ScanCallback callback,
        long nextDeliveryTimeMillis) {
      super(settings, filtersList, callback);
      this.nextDeliveryTimeMillis = nextDeliveryTimeMillis;
      // Starts empty. Results for this client are gathered here until delivery.
      this.results = new ArrayList<>();
    }

    /** Sends the results to the client. */
    public void sendOnBatch(List<ScanResult> results) {
      try {
        // Exceptions from the listener are logged, not rethrown.
        this.callback.onBatchScanResults(results);
      } catch (Exception btleE) {
        Logger.logError("Failure while delivering batch scan results", btleE);
      }
    }

    public long nextDeliveryTimeMillis;
    public final List<ScanResult> results;
  }

  BluetoothLeScanClient(
      ScanSettings settings,
      List<ScanFilter> filtersList,
      ScanCallback callback) {
    this.settings = settings;
    this.filtersList = filtersList;
    this.callback = callback;
  }

  /**
   * A null or empty filter list matches every result. Otherwise at least one filter must match.
   */
  public boolean matchesAnyFilter(ScanResult result) {
    if (this.filtersList != null && !this.filtersList.isEmpty()) {
      for (ScanFilter filter : filtersList) {
        if (filter.matches(result)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Should the given client consider the result 'lost'?
   */
  boolean shouldConsiderAsLostWithTimeDelay(long now, ScanResult result) {
    // Example: delay 10000 and now 50000 means lost if last seen before 40000. A delay of 0 or
    // less disables this check.
    long lastSeen = result.getTimestampMillis();
    long delay = settings.getLostDelayMillis();
    return delay > 0 && lastSeen < now - delay;
  }

  boolean shouldConsiderAsLostWithScanCycles(double currentScanCycles, double lastSeenScanCycles) {
    // Example: 3 cycles and current cycle 10 means lost if last seen at cycle 7 or earlier; the
    // bound is inclusive, unlike the time check. A value of 0 or less disables this check.
    int delay = settings.getLostScanCycles();
    return delay > 0 && lastSeenScanCycles <= currentScanCycles - delay;
  }

  /**
   * Scan settings passed in when scan was initiated on this client.  Const.
   * settings should not be modified after it is set.
   */
  public final ScanSettings settings;

  /**
   * Filter list for this client.
   * NOTE: To allow null scans, set this value to an empty list.
   */
  public final List<ScanFilter> filtersList;

  public final ScanCallback callback;
}
