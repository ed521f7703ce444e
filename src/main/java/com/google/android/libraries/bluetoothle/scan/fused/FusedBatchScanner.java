package com.google.android.libraries.bluetoothle.scan.fused;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.impl.LBluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.impl.OsScannerContainer;
import com.google.android.libraries.bluetoothle.scan.manager.BleStateReceiver;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeScanClient;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeScanClientManager;
import com.google.android.libraries.bluetoothle.scan.util.Clock;
import com.google.android.libraries.bluetoothle.scan.util.Logger;
import com.google.android.libraries.bluetoothle.scan.util.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of a beacon scanner using fused batch scanning. Abbreviated batch scans are
 * served by pairing the truncated results of the OS batch scan with full scan records learned
 * from a short serial scan; all other scans are handled by {@link LBluetoothLeScannerCompat}.
 *
 * A sighting of a device that has not been seen with a full scan record yet is deferred until a
 * serial scan reports that device, or dropped once the serial scan's time limit expires.
 */
@TargetApi(21)
public class FusedBatchScanner extends LBluetoothLeScannerCompat {

  // how long to store a device address for
  private static final long DEVICE_MAPPING_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(1);

  /**
   * Maps an address to the first full scan record seen for it. Entries expire a day after the last
   * sighting.
   */
  private final Map<String, KnownBeacon> knownDeviceAddresses =
      new HashMap<String, KnownBeacon>();
  /**
   * Holds sightings of unknown addresses until a full scan record arrives. It is a set, so an
   * identical rssi and timestamp pair is kept once.
   */
  private final Map<String, Set<SightingEvent>> deferredSightings =
      new HashMap<String, Set<SightingEvent>>();
  /**
   * Maps an address to the time it first started a serial scan. While the entry exists, further
   * truncated sightings of that address do not start the serial scan again.
   */
  private final Map<String, Long> addressesNotFound =
      new HashMap<String, Long>();

  private BluetoothLeScanClient.BatchClient truncatedClient;
  private final FusedBatchSerialScan serialScan;
  private final FusedBatchAbbreviatedScan abbreviatedScan;
  private final Clock clock;

  private static class KnownBeacon {
    public long lastSeenMillis;
    public BluetoothDevice device;
    public ScanRecord sampleScanRecord;
  }

  /**
   * equals and hashCode use rssi and timestamp, but compareTo uses the timestamp only. Two
   * sightings at the same instant with different rssi are distinct in a set yet sort as equal.
   */
  private static class SightingEvent implements Comparable<SightingEvent> {
    public int rssi;
    public long timestampNanos;
    public SightingEvent(ScanResult result) {
      this.rssi = result.getRssi();
      this.timestampNanos = result.getTimestampNanos();
    }
    @Override
    public boolean equals(Object other) {
      return other instanceof SightingEvent &&
          ((SightingEvent) other).rssi == rssi &&
          ((SightingEvent) other).timestampNanos == timestampNanos;
    }
    @Override
    public int hashCode() {
      return Integer.valueOf(rssi).hashCode() ^ Long.valueOf(timestampNanos).hashCode();
    }
    @Override
    public int compareTo(SightingEvent another) {
      // Long can't overflow with nanoseconds since boot.
      long diff = timestampNanos - another.timestampNanos;
      // The diff is not returned directly, since casting a long difference to int could flip its
      // sign.
      return diff < 0 ? -1 : diff > 0 ? 1 : 0;
    }

  }

  public FusedBatchScanner(Context context, OsScannerContainer osScannerDelegate,
      BleStateReceiver bleStateReceiver) {
    super(context, osScannerDelegate, bleStateReceiver, false);
    clock = new SystemClock();
    // Serial scan results feed the known-address map. Results without a device address are logged
    // and dropped.
    serialScan = new FusedBatchSerialScan(clock, new FusedBatchSerialScan.Callback() {
      @Override
      public void onSerialScanResult(ScanResult result) {
        String deviceAddress = result.getDevice() != null ? result.getDevice().getAddress() : null;
        if (deviceAddress != null) {
          handleSerialScanResult(deviceAddress, result);
        } else {
          Logger.logError("Serial scan: onScanResult(): Invalid device received");
        }
      }
    });
    abbreviatedScan = new FusedBatchAbbreviatedScan(osScannerDelegate,
        new FusedBatchAbbreviatedScan.Callback() {
      @Override
      public void onTruncatedScanResults(List<android.bluetooth.le.ScanResult> osResults) {
        for (android.bluetooth.le.ScanResult osResult : osResults) {
          String deviceAddress =
              osResult.getDevice() != null ? osResult.getDevice().getAddress() : null;
          if (deviceAddress != null) {
            handleTruncatedScanResult(deviceAddress, fromOs(osResult));
          } else {
            Logger.logError("Truncated scan: onScanResult(): Invalid device received");
          }
        }
      }
    });
    Logger.logInfo("BLE 'L' fused batch scanner instantiated");
  }

  /**
   * Takes its collaborators directly instead of building them from a Context.
   */
  public FusedBatchScanner(OsScannerContainer osScannerDelegate,
                           BluetoothLeScanClientManager clientManager,
                           BleStateReceiver bleStateReceiver,
                           FusedBatchSerialScan serialScan,
                           FusedBatchAbbreviatedScan abbreviatedScan,
                           Clock clock) {
    super(osScannerDelegate, clientManager, bleStateReceiver, false);
    this.serialScan = serialScan;
    this.abbreviatedScan = abbreviatedScan;
    this.clock = clock;
  }

  @Override
  public boolean startScan(List<ScanFilter> filters, ScanSettings settings,
      ScanCallback callback) {
    if (isAbbreviated(settings)) {
      return startAbbreviated(filters, settings, callback);
    } else {
      return super.startScan(filters, settings, callback);
    }
  }

  @Override
  public void stopScan(ScanCallback callback) {
    // Only the current abbreviated client's callback stops the abbreviated scan. Every callback
    // also goes to the parent scanner.
    if (truncatedClient != null && truncatedClient.callback.equals(callback)) {
      abbreviatedScan.stop();
      synchronized (this) {
        truncatedClient = null;
      }
    }
    super.stopScan(callback);
  }

  /**
   * A nonzero report delay means batch delivery. Only batch scans with result type 1 take the
   * fused path.
   */
  private boolean isAbbreviated(ScanSettings settings) {
    // result type 1 is the abbreviated scan result type
    return settings.getReportDelayMillis() != 0
        && settings.getScanResultType() == 1;
  }

  /**
   * Registers the client with the manager using zero-power settings and starts the abbreviated
   * OS scan; a previously running abbreviated scan is stopped first.
   */
  private boolean startAbbreviated(List<ScanFilter> filters, ScanSettings settings,
      ScanCallback callback) {
    if (truncatedClient != null) {
      abbreviatedScan.stop();
    }
    // The manager's client gets scan mode 3 from toZeroPower(), while the OS scan below runs with
    // the caller's own settings. If the manager rejects the client, the OS scan is not started and
    // false is returned.
    truncatedClient = (BluetoothLeScanClient.BatchClient)
        clientManager.addClient(filters, toZeroPower(settings), callback);
    return truncatedClient != null && abbreviatedScan.start(filters, settings);
  }

  private static ScanSettings toZeroPower(ScanSettings settings) {
    return new ScanSettings.Builder()
        .setCallbackType(settings.getCallbackType())
        .setLostDelayMillis(settings.getLostDelayMillis())
        .setReportDelayMillis(settings.getReportDelayMillis())
        .setScanMode(3)
        .setScanResultType(settings.getScanResultType())
        .build();
  }

  /**
   * This handler and the others are synchronized, so the three address maps change under one lock.
   */
  synchronized void handleTruncatedScanResult(String deviceAddress, ScanResult result) {
    KnownBeacon knownDevice = getBeacon(deviceAddress, result);
    if (knownDevice == null) {
      // We can't process this device until we find out more about it.
      getDeferredSightings(deviceAddress).add(new SightingEvent(result));
      // Only the first unknown sighting of an address starts the serial scan. Later ones are just
      // deferred until the entry expires.
      if (!addressesNotFound.containsKey(deviceAddress)) {
        addressesNotFound.put(deviceAddress, clock.elapsedRealtimeMillis());
        // If the serial scan is already running, this only pushes its end time back.
        serialScan.start(this);
      }
    } else {
      // We know about this device, so let's even deliver it immediately
      deliverCompiledScanResult(knownDevice, new SightingEvent(result));
    }
  }

  /**
   * Serial results are never delivered to the client themselves. They only make an address known
   * and release its deferred sightings, and truncated ones for unknown addresses are ignored.
   */
  synchronized void handleSerialScanResult(String deviceAddress, ScanResult result) {
    KnownBeacon knownDevice = getBeacon(deviceAddress, result);
    if (knownDevice != null) {
      if (deferredSightings.containsKey(deviceAddress)) {
        deliverAllDeferredSightings(deviceAddress, knownDevice);
      }
      checkIfSerialScanShouldContinue();
    }
  }

  private synchronized void deliverAllDeferredSightings(String deviceAddress, KnownBeacon device) {
    Set<SightingEvent> sightings = deferredSightings.get(deviceAddress);
    if (sightings != null && !sightings.isEmpty()) {
      // sort by timestamp so that the sightings are delivered in order
      List<SightingEvent> sorted = new ArrayList<SightingEvent>(sightings);
      // The sort is stable, so sightings with equal timestamps keep their relative order from the
      // set.
      Collections.sort(sorted);
      for (SightingEvent sighting : sorted) {
        deliverCompiledScanResult(device, sighting);
      }
      // Removing the entry lets checkIfSerialScanShouldContinue() stop the serial scan once every
      // address is served.
      deferredSightings.remove(deviceAddress);
    }
  }

  @Override
  protected void onDeviceAwake() {
    super.onDeviceAwake();
    // Whenever the device wakes up, we get another chance to pause or start a serial scan.
    checkIfSerialScanShouldContinue();
  }

  private void deliverCompiledScanResult(KnownBeacon beacon, SightingEvent sighting) {
    ScanResult result = buildScanResult(beacon, sighting);
    // Filters are applied to the rebuilt result, since the truncated one has no record to match.
    if (truncatedClient != null && truncatedClient.matchesAnyFilter(result)) {
      truncatedClient.results.add(result);
    }
  }

  private boolean isTruncated(ScanResult sample) {
    // A null record, null bytes or empty bytes all count as truncated.
    return sample.getScanRecord() == null ||
        sample.getScanRecord().getBytes() == null ||
        sample.getScanRecord().getBytes().length == 0;
  }

  private ScanResult buildScanResult(KnownBeacon beacon, SightingEvent sighting) {
    // The device and record come from the stored sample; only rssi and timestamp come from this
    // sighting.
    return new ScanResult(beacon.device, beacon.sampleScanRecord, sighting.rssi,
          sighting.timestampNanos);
  }

  /**
   * Stops the serial scan once no deferred sightings are left or its time limit has expired,
   * then drops stale address mappings.
   */
  private synchronized void checkIfSerialScanShouldContinue() {
    if (serialScan.isScanning()) {
      if (deferredSightings.isEmpty()) {
        // nothing else to do!
        Logger.logInfo("BLE 'L' FusedBatchSerialScan stopped: my work here is done");
        serialScan.stop(this);
      } else if (serialScan.checkIfScanShouldStop()) {
        // out of time.
        Logger.logInfo("BLE 'L' FusedBatchSerialScan stopping: time limit expired");
        serialScan.stop(this);
        // Sightings still deferred at this point are dropped and never delivered.
        deferredSightings.clear();
      }
    }
    discardOldKnownAddresses();
  }

  /**
   * Drops addresses that have not been seen within DEVICE_MAPPING_LIFETIME_MILLIS.
   */
  private void discardOldKnownAddresses() {
    // Clamped at 0 so nothing is dropped soon after boot. At 1 hour uptime, 1h - 24h is negative
    // and becomes 0, and no stored time is below 0.
    long expirationTimestamp = Math.max(0,
        clock.elapsedRealtimeMillis() - DEVICE_MAPPING_LIFETIME_MILLIS);
    Iterator<String> it = knownDeviceAddresses.keySet().iterator();
    String address;
    while (it.hasNext()) {
      address = it.next();
      if (knownDeviceAddresses.get(address).lastSeenMillis < expirationTimestamp) {
        it.remove();
      }
    }
    it = addressesNotFound.keySet().iterator();
    while (it.hasNext()) {
      address = it.next();
      if (addressesNotFound.get(address) < expirationTimestamp) {
        it.remove();
      }
    }
  }

  private KnownBeacon getBeacon(String address, ScanResult unknownResult) {
    final KnownBeacon device;
    if (knownDeviceAddresses.containsKey(address)) {
      device = knownDeviceAddresses.get(address);
    }
    else {
      // An unknown address is only learned from a result with a full record.
      if (isTruncated(unknownResult)) {
        // We don't know who this is, so there is nothing to do.
        return null;
      }
      device = new KnownBeacon();
      device.device = unknownResult.getDevice();
      device.sampleScanRecord = unknownResult.getScanRecord();
      knownDeviceAddresses.put(address, device);
    }
    // Every sighting, truncated or not, renews the address's one-day lifetime.
    device.lastSeenMillis = clock.elapsedRealtimeMillis();
    return device;
  }

  private Set<SightingEvent> getDeferredSightings(String deviceAddress) {
    if (!deferredSightings.containsKey(deviceAddress)) {
      deferredSightings.put(deviceAddress, new HashSet<SightingEvent>());
    }
    return deferredSightings.get(deviceAddress);
  }
}
