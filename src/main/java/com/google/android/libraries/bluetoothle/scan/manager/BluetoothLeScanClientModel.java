package com.google.android.libraries.bluetoothle.scan.manager;

import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.util.Clock;
import com.google.android.libraries.bluetoothle.scan.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Stores device data as received and reported to the user. */
public class BluetoothLeScanClientModel {

  /** Most recent scan result from each unique address. */
  final HashMap<String, ScanResult> recentScanResults = new HashMap<String, ScanResult>();

  /** Scan cycle count at which each unique address was last seen. */
  final HashMap<String, Double> recentAddressToLastSeenScanCycles =
      new HashMap<String, Double>();

  /** Stores clients with batch reporting disabled. */
  final HashMap<ScanCallback, BluetoothLeScanClient.SerialClient> serialClients =
      new HashMap<ScanCallback, BluetoothLeScanClient.SerialClient>();

  /** Stores clients with batch reporting enabled. */
  final HashMap<ScanCallback, BluetoothLeScanClient.BatchClient> batchClients =
      new HashMap<ScanCallback, BluetoothLeScanClient.BatchClient>();

  /** Adds a scan result to this result store, replacing any earlier one for the address. */
  public void onScanResult(String uniqueAddress, ScanResult scanResult, double scanCycles) {
    // Both maps are written together, so their key sets always match. Other code relies on this
    // when it looks up one map by a key from the other.
    recentScanResults.put(uniqueAddress, scanResult);
    recentAddressToLastSeenScanCycles.put(uniqueAddress, scanCycles);
  }

  /** Adds a new serial client to the model. */
  public void addSerialClient(ScanCallback callback, BluetoothLeScanClient.SerialClient client) {
    serialClients.put(callback, client);
  }

  /** Adds a new batch client to the model. */
  public void addBatchClient(ScanCallback callback, BluetoothLeScanClient.BatchClient client) {
    batchClients.put(callback, client);
  }

  /** Removes a client from the model. */
  public void removeClient(ScanCallback callback) {
    batchClients.remove(callback);
    serialClients.remove(callback);
  }

  /** @return true if either set of clients is non-empty. */
  public boolean hasClients() {
    return !serialClients.isEmpty() || !batchClients.isEmpty();
  }

  /**
   * Returns the time at which it is appropriate to wake up for an event - either a batch client
   * delivery or a previously-seen device is now lost.
   *
   * @param clock A clock from which the current time and scan number can be read.
   * @return the first time at which any up-coming event that requires processing takes place, or
   *         Long.MAX_VALUE.
   */
  public long getNextScheduledWakeupElapsedRealtimeMillis(Clock clock) {
    long nowRealtimeMillis = clock.elapsedRealtimeMillis();

    // Converts epoch timestamps to elapsed realtime. Example: elapsed 50000 with epoch 900050000
    // gives -900000000, and that is added to each timestamp.
    long deltaFromEpochTimeToRealtime = nowRealtimeMillis - clock.currentTimeMillis();
    double nowScanCycles = clock.getScanClock().getScanCycles();
    long nextBatchTimeMillis = getNextBatchClientDeliveryElapsedRealtimeMillis();
    long nextLostEventTimeMillis = getNextLostEventElapsedRealtimeMillis(
        deltaFromEpochTimeToRealtime, nowRealtimeMillis, nowScanCycles,
        clock.getScanClock().getMillisPerScanCycle());
    // Logged only; a past time is still clamped below.
    if (nextBatchTimeMillis < nowRealtimeMillis) {
      Logger.logWarning("Unexpected nextBatch < nowElapsedRealtimeMillis: "
          + nextBatchTimeMillis + " < " + nowRealtimeMillis + "; this indicates congestion on the "
          + "delivery thread.");
    }
    if (nextLostEventTimeMillis < nowRealtimeMillis) {
      Logger.logWarning("Unexpected nextLost < nowElapsedRealtimeMillis: "
          + nextLostEventTimeMillis + " < " + nowRealtimeMillis + " ["
          + (nowRealtimeMillis - nextLostEventTimeMillis) + "ms]; this indicates congestion on the "
          + "delivery thread.");
    }
    // Never earlier than now, so an overdue event wakes immediately. Long.MAX_VALUE passes through
    // when nothing is pending.
    return Math.max(Math.min(nextBatchTimeMillis, nextLostEventTimeMillis), nowRealtimeMillis);

  }

  private long getNextBatchClientDeliveryElapsedRealtimeMillis() {
    long nextBatchDeliveryTime = Long.MAX_VALUE;
    Iterator<BluetoothLeScanClient.BatchClient> iter = batchClients.values().iterator();
    BluetoothLeScanClient.BatchClient client;
    while (iter.hasNext()) {
      client = iter.next();
      nextBatchDeliveryTime = Math.min(nextBatchDeliveryTime, client.nextDeliveryTimeMillis);
    }
    return nextBatchDeliveryTime;
  }

  private long getNextLostEventElapsedRealtimeMillis(long deltaFromEpochTimeToRealtime,
      long nowRealtimeMillis, double nowScanCycles, double millisPerScanCycle) {
    long earliestDeviceLost = Long.MAX_VALUE;

    Iterator<Map.Entry<String, Double>> recentEntryIter =
        recentAddressToLastSeenScanCycles.entrySet().iterator();
    while (recentEntryIter.hasNext()) {
      Map.Entry<String, Double> recentEntry = recentEntryIter.next();
      String uniqueAddress = recentEntry.getKey();
      double lastSeenScanCycles = recentEntry.getValue();
      ScanResult lastSeenResult = recentScanResults.get(uniqueAddress);
      long lastSeenRealtimeMillis =
          lastSeenResult.getTimestampMillis() + deltaFromEpochTimeToRealtime;

      // Over all the serial clients that care about this specific device, find the least lost
      // delay.
      long leastLostDelayMillis = Long.MAX_VALUE;
      // This double sentinel is compared with Long.MAX_VALUE below, so both sides promote to the
      // same value.
      double leastLostScanCycles = Long.MAX_VALUE;
      Iterator<BluetoothLeScanClient.SerialClient> serialClientIter =
          serialClients.values().iterator();
      while (serialClientIter.hasNext()) {
        BluetoothLeScanClient.SerialClient client = serialClientIter.next();
        long lostDelayMillis = client.settings.getLostDelayMillis();
        double lostScanCycles = client.settings.getLostScanCycles();
        // Only clients that have seen this address can get a lost event for it.
        if (!client.addressesSeen.contains(uniqueAddress)) {
          continue;
        }
        // Per client, a positive lost delay takes precedence, and its lost scan cycles are
        // ignored.
        if (lostDelayMillis > 0) {
          leastLostDelayMillis = Math.min(leastLostDelayMillis, lostDelayMillis);
        } else if (lostScanCycles > 0) {
          leastLostScanCycles = Math.min(leastLostScanCycles, lostScanCycles);
        }
      }
      if (leastLostDelayMillis != Long.MAX_VALUE) {
        earliestDeviceLost =
            Math.min(earliestDeviceLost, lastSeenRealtimeMillis + leastLostDelayMillis);
      }
      if (leastLostScanCycles != Long.MAX_VALUE) {
        // Example: 3 lost cycles, now 10, last seen 8 leaves 1 cycle; at 4000 ms per cycle that is
        // now+4000. A negative remainder gives a past time, which is clamped by the caller.
        double scanCyclesRemainingBeforeDeviceLost =
            leastLostScanCycles - (nowScanCycles - lastSeenScanCycles);
        earliestDeviceLost = Math.min(earliestDeviceLost,
            (long) (scanCyclesRemainingBeforeDeviceLost * millisPerScanCycle) + nowRealtimeMillis);
      }
    }
    return earliestDeviceLost;
  }
}
