/*
 * Runs a Bluetooth LE scan for beacon advertisements and turns raw scan results into found,
 * updated and lost events on a caller-supplied BeaconCallback. Settings given at construction
 * choose which beacon frame families the filters match and how the scan reports. start() rebuilds
 * the filters and starts a serial scan through the compat scanner, and stop() halts whatever scan
 * is marked running and clears results. start() passes serialScanCallback as it stands at that
 * moment, so setCallback is called first. The inner callback keeps per-beacon and per-address maps
 * so that a device's UID frame and telemetry frame reach the delegate as one merged report.
 */
package com.google.android.libraries.location.beacon.shared;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.libraries.bluetoothle.scan.BluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.BluetoothLeScannerCompatProvider;
import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.beacon.BeaconFilterBuilder;
import com.google.android.libraries.bluetoothle.scan.util.AndroidReflectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implements the functionality needed to scan for beacons using batch or serial
 * scanning.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconScannerImpl implements BeaconScanner {
  private static final String TAG = BeaconScannerImpl.class.getSimpleName();
  /**
   * Report delay for batch scans, in which results are delivered in groups every 10,000 ms.
   */
  private static final long DEFAULT_BATCH_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);
  /**
   * Maps a Priority name to the scan-mode integer given to ScanSettings.Builder.setScanMode; NONE
   * has no entry, so setScanPriority handles it separately and ignores any other unlisted
   * priority.
   */
  private static final ImmutableMap<String, Integer> scanModeTable =
      new ImmutableMap.Builder<String, Integer>()
          .put(BeaconScanner.Priority.LOW_POWER.name(), 0)
          .put(BeaconScanner.Priority.LOW_LATENCY.name(), 2)
          .put(BeaconScanner.Priority.BALANCED.name(), 1)
          .put(BeaconScanner.Priority.ZERO_POWER.name(), 3)
          .build();

  // Our hold on the Bluetooth API.
  private final BluetoothLeScannerCompat scanner;

  /**
   * Read on each result below Android M to detect Bluetooth being switched off; when null, that
   * check is skipped.
   */
  private BluetoothAdapter bluetoothAdapter;

  /**
   * Rebuilt from the scanFor flags on every start(), so a change made through setBeaconTypes
   * applies from the next start.
   */
  private List<ScanFilter> scanFilters;

  /**
   * The public constructors always choose SERIAL; only the package-private constructor can choose
   * BATCH.
   */
  private final ScanType scanType;

  /**
   * Current scan mode from scanModeTable, 0 until setScanPriority changes it; read each time
   * serial settings are built.
   */
  private int scanMode = 0;

  /**
   * Defaults for the package-private constructor; the Settings constructor overwrites all three
   * from the configured beacon types.
   */
  private boolean scanForZipBeacons = true;
  private boolean scanForIBeacons = false;
  private boolean scanForAltBeacons = false;
  /**
   * When true, onScanResult skips the Bluetooth-enabled check.
   */
  private boolean canUseBleAlwaysAvailable = false;

  /**
   * Supplies the address that keys every per-address map in the callback; tests can replace it.
   */
  private DeviceAddressProvider deviceAddressProvider = new DefaultDeviceAddressProvider();

  // Callbacks for batch and serial scans.
  DelegatingScanCallback batchScanCallback;
  /**
   * Created by setCallback and passed to startScan and stopScan; a new instance starts with empty
   * maps.
   */
  DelegatingScanCallback serialScanCallback;

  // ScanSettings for specific scans: non-null if the scan is running.
  private ScanSettings batchSettings;
  /**
   * setScanPriority restarts the scan only while this is non-null, and stop() resets it to null.
   */
  private ScanSettings serialSettings;

  /**
   * A negative value leaves the scanner's default lost delay, because startSerial then skips
   * setLostDelayMillis.
   */
  long onLostBufferMillis = -1;

  /**
   * These three defaults apply only to the package-private constructor; the Settings constructor
   * overwrites them.
   */
  private int callbackType = 1;
  private int numberOfMatches = 3;
  private int matchMode = 1;

  /**
   * Builds a new instance of BeaconScannerImpl
   * @param context, application or activity context
   * @param settings, a valid beacon scanner {@link Settings}
   */
  public BeaconScannerImpl(Context context, Settings settings) {
    // Builds the compat scanner from the Settings flags, then delegates the rest of the setup.
    this(BluetoothLeScannerCompatProvider.getBluetoothLeScannerCompat(
            context,
            settings.getCanUseNativeApi(),
            false,
            settings.getBleAlwaysAvailable(),
            settings.getOpportunisticScan()),
        context,
        settings);

    // Assigned after this(...) because the delegated constructor does not set this flag.
    canUseBleAlwaysAvailable = settings.getBleAlwaysAvailable();
  }

  /**
   * @param scanner the com.google.android.libraries.bluetoothle.scan to use
   * @param context, application or activity context
   * @param settings, a valid beacon scanner {@link Settings}
   */
  public BeaconScannerImpl(final BluetoothLeScannerCompat scanner, Context context, Settings settings) {
    // A null scanner fails at once with NullPointerException instead of at the first scan.
    this.scanner = Preconditions.checkNotNull(scanner);
    this.scanType = ScanType.SERIAL;
    scanForZipBeacons = settings.getBeaconTypes().contains(BeaconType.ZIPBEACON);
    scanForIBeacons = settings.getBeaconTypes().contains(BeaconType.IBEACON);
    scanForAltBeacons = settings.getBeaconTypes().contains(BeaconType.ALTBEACON);
    onLostBufferMillis = settings.getOnLostSmoothingDelayMillis();
    callbackType = settings.getCallbackType();
    numberOfMatches = settings.getNumberOfMatches();
    matchMode = settings.getMatchMode();
    bluetoothAdapter = BtUtils.getBluetoothAdapter(context);
  }

  /**
   * Constructs the scanner instance with the given scan type.
   */
  BeaconScannerImpl(final BluetoothLeScannerCompat scanner, final ScanType scanType, Context context) {
    this.scanner = Preconditions.checkNotNull(scanner);
    this.scanType = Preconditions.checkNotNull(scanType);
    bluetoothAdapter = BtUtils.getBluetoothAdapter(context);
  }

  private List<ScanFilter> buildScanFilters() {
    BeaconFilterBuilder filterBuilder = new BeaconFilterBuilder();
    if (scanForZipBeacons) {
      filterBuilder.addGBeaconV3();
      filterBuilder.addZipBeaconV2();
    }

    if (scanForIBeacons) {
      filterBuilder.addIBeaconWithoutUuid();
    }

    if (scanForAltBeacons) {
      filterBuilder.addAltBeacon();
    }

    return filterBuilder.build();
  }

  public void start() {
    // Filters are rebuilt on every start so any flag change since the last scan applies.
    scanFilters = buildScanFilters();
    if (scanType.equals(ScanType.BATCH)) {
      startBatch();
    } else {
      startSerial();
    }
  }

  private void startBatch() {
    Log.e(TAG, "startBatch() not yet implemented");

    ScanSettings.Builder builder = new ScanSettings.Builder();
    builder.setScanMode(scanMode).setReportDelayMillis(DEFAULT_BATCH_DELAY_MILLIS);
    batchSettings = builder.build();
  }

  private void startSerial() {
    Log.d(TAG, "startSerial()");
    // Every call builds fresh settings from the current fields, which is how setScanPriority
    // applies a new scanMode by calling this again.
    ScanSettings.Builder builder = new ScanSettings.Builder();
    builder.setScanMode(scanMode)
        .setCallbackType(callbackType)
        .setNumOfMatches(numberOfMatches)
        .setMatchMode(matchMode);

    // Example: 500 logs the warning and sets a 500 ms delay; 1000 also warns; -1 skips both.
    if (onLostBufferMillis >= 0) {
      if (onLostBufferMillis <= 1000) {
        Log.i(
            TAG,
            "onLost buffer times of less than a second may result in many spurious onLost callbacks");
      }
      builder.setLostDelayMillis(onLostBufferMillis);
    }

    serialSettings = builder.build();
    // Assigning serialSettings just before startScan is what marks the scan as running for stop()
    // and setScanPriority.
    scanner.startScan(scanFilters, serialSettings, serialScanCallback);
  }

  public void stop() {
    Log.d(TAG, "stop()");
    // Each scan is stopped only when its settings mark it running, then marked stopped so a second
    // stop() does nothing.
    if (batchSettings != null) {
      scanner.stopScan(batchScanCallback);
      batchSettings = null;
    }
    if (serialSettings != null) {
      scanner.stopScan(serialScanCallback);
      serialSettings = null;
    }
    // Clears only deviceList; the callback's address maps keep their entries.
    clearScanResults();
  }

  public void setCallback(BeaconCallback callback) {
    // Every call creates a new callback with empty maps; a scan already started keeps its earlier
    // instance, while later startScan and stopScan calls use this one.
    serialScanCallback = new DelegatingScanCallback(callback);
  }

  /**
   * Set the scan priority to be one of {@link Priority}.  If a scan is running with this
   * scanner, the priority will take effect immediately.
   */
  public void setScanPriority(Priority priority) {
    // NONE stops the scan but leaves serialSettings set, so a later priority change restarts it
    // through startSerial.
    if (Priority.NONE.equals(priority)) {
      if (serialSettings != null) {
        scanner.stopScan(serialScanCallback);
        Log.d(TAG, "Stopped scanning because client set priority to NONE.");
      }
    } else {
      // Example: LOW_LATENCY gives 2; a priority missing from the table leaves scanMode unchanged.
      Integer mode = scanModeTable.get(priority.name());
      if (mode != null) {
        scanMode = mode;
        if (serialSettings != null) {
          // Rebuilding the settings is how the new scan mode reaches a scan that is already
          // running.
          startSerial();
          Log.d(TAG, "Restarted serial scanning, having:");
        }
        Log.d(TAG, "set scan priority to " + priority.name());
      }
    }
  }

  /**
   * Clears the previous set of scan results.
   */
  public void clearScanResults() {
    // Does nothing before setCallback has been called.
    if (serialScanCallback != null) {
      serialScanCallback.clearScanResults();
    }
  }

  /**
   * Returns the number of entries in the current scan results.
   *
   * @return The number of entries in the results, or -1 if no callback has been set.
   */
  int getScanResultsSize() {
    // -1 tells "no callback yet" apart from an empty result set.
    return serialScanCallback != null ? serialScanCallback.getScanResultsSize() : -1;
  }

  /**
   * Use {@link Settings} builder to create a {@link BeaconScanner} with
   * the desired {@link BeaconType} set.
   */
  @Deprecated
  public void setBeaconTypes(Set<BeaconType> beaconTypes) {
    // Takes effect on the next start(), when the filters are rebuilt.
    scanForZipBeacons = beaconTypes.contains(BeaconType.ZIPBEACON);
    scanForIBeacons = beaconTypes.contains(BeaconType.IBEACON);
    scanForAltBeacons = beaconTypes.contains(BeaconType.ALTBEACON);

  }

  /**
   * Overrides the Bluetooth adapter for testing.
   */
  void setBluetoothAdapterForTesting(BluetoothAdapter testBluetoothAdapter) {
    this.bluetoothAdapter = testBluetoothAdapter;
  }

  /**
   * Provides an interface for getting the device address from a {@code ScanResult}, to allow
   * returning mocked device addresses in test scenarios.
   */
  interface DeviceAddressProvider {
    String getDeviceAddress(ScanResult scanResult);
  }

  void setDeviceAddressProviderForTesting(DeviceAddressProvider deviceAddressProvider) {
    this.deviceAddressProvider = deviceAddressProvider;
  }

  /**
   * Delegates to a {@link BeaconCallback} instance which is supplied by
   * the caller of {@link BeaconScannerImpl#setCallback}.
   */
  @SuppressLint("NewApi")
  class DelegatingScanCallback extends ScanCallback {
    // Map: BeaconId -> BeaconScanResult (most recent result)
    private final Map<BeaconId, BeaconScanResult> deviceList = Maps.newConcurrentMap();
    /**
     * Per address, true once the device has been reported found; reset to false on loss. Decides
     * whether a first telemetry frame is reported as found or as an update.
     */
    private final Map<String, Boolean> deviceFoundMap = Maps.newConcurrentMap();
    /**
     * Address to every result first seen from it, in arrival order; used to pair a device's UID
     * and telemetry frames and to report all of its beacons lost together.
     */
    private final Multimap<String, BeaconScanResult> addressToScanResultMap =
        Multimaps.synchronizedMultimap(ArrayListMultimap.<String, BeaconScanResult>create());
    private final BeaconCallback delegate;

    DelegatingScanCallback(BeaconCallback delegate) {
      this.delegate = Preconditions.checkNotNull(delegate);
    }

    /**
     * Returns a new BeaconScanResult that has the same data as the provided one, except that its
     * id has the ZBv2 type (3) when the provided one is a ZBv2 frame.
     */
    private BeaconScanResult convertZBv2BeaconIdType(BeaconScanResult result) {
      if (isZbv2(result.id)) {
        // Keeps value, RSSI, scan record, range and telemetry; only the id type changes.
        BeaconId convertedId = new BeaconId(3, result.id.value);
        return new BeaconScanResult(
            convertedId, result.initialRssi, result.scanRecord, result.range, result.telemetry);
      }
      return result;
    }

    // 100 is the ZBv2 UID frame type, 101 the ZBv2 telemetry frame type.
    private boolean isZbv2(BeaconId beaconId) {
      return beaconId.type == 100
          || beaconId.type == 101;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult originalScanResult) {
      // The address is read first so every log line and map below uses the provider's value.
      String deviceAddress = deviceAddressProvider.getDeviceAddress(originalScanResult);

      // Below Android M and without BLE-always-available, a result arriving with Bluetooth off
      // reports every known address lost and sends an error instead of processing the result.
      if (!AndroidReflectionUtils.isAndroidMPlus()
          && !canUseBleAlwaysAvailable
          && bluetoothAdapter != null) {
        if (!BtUtils.isBluetoothEnabled(bluetoothAdapter)) {
          Log.w(TAG, "Bluetooth not enabled");

          // Copies the keys because onLost removes entries from the multimap during the loop.
          for (String address : new ArrayList<String>(addressToScanResultMap.keySet())) {
            onLost(address);
          }

          delegate.onScanError(ErrorCode.BT_DISABLED);
          return;
        }
      }

      // With AltBeacon scanning on, frames from which no beacon id can be extracted are dropped
      // before conversion.
      if (scanForAltBeacons
          && BeaconUtils.extractBeaconId(originalScanResult.getScanRecord().getBytes()) == null) {
        Log.v(
            TAG,
            String.format(
                "Skipping non-parseable frame [%s] from address [%s]",
                Formatting.bytesToString(originalScanResult.getScanRecord().getBytes()),
                deviceAddress));
        return;
      }

      // A null conversion is only logged; otherwise whether the id is already in deviceList
      // decides between first sighting and update.
      BeaconScanResult beaconScanResult = BeaconUtils.fromScanResult(originalScanResult);
      if (beaconScanResult == null) {
        Log.v(
            TAG,
            String.format(
                "Invalid ScanResult [%s] from address [%s]",
                BeaconUtils.bytesToHex(originalScanResult.getScanRecord().getBytes(), false),
                deviceAddress));
      } else if (!deviceList.containsKey(beaconScanResult.id)) {
        onDeviceFound(deviceAddress, beaconScanResult);
      } else {
        onDeviceUpdate(deviceAddress, beaconScanResult);
      }
    }

    @Override
    public void onDeviceLost(String device) {
      onLost(device);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      Log.d(TAG, "Batch scanning not yet implemented");
    }

    // callbackType 0 reports the beacon as found, 1 as updated.
    private void maybeFindMatchingUidFrame(
        String deviceAddress, BeaconScanResult tlmResult, int callbackType) {
      // Only the first stored UID entry for the address receives the telemetry; if no UID has been
      // stored yet, nothing is reported.
      for (BeaconScanResult entry : addressToScanResultMap.get(deviceAddress)) {
        if (entry.id.type == 100) {
          // Mutates the stored UID result, so later lookups of that entry carry the newest
          // telemetry.
          entry.telemetry = tlmResult.telemetry;
          BeaconScanResult outEntry = convertZBv2BeaconIdType(entry);
          if (callbackType == 0) {
            delegate.onBeaconFound(outEntry);
          } else if (callbackType == 1) {
            delegate.onBeaconUpdate(outEntry);
          }

          break;
        }
      }
    }

    private void maybeFindMatchingTlmFrame(
        String deviceAddress, BeaconScanResult uidResult, int callbackType) {
      // The UID result is always reported; it takes telemetry from the last stored telemetry entry
      // for the address, or keeps its own if there is none.
      for (BeaconScanResult entry : addressToScanResultMap.get(deviceAddress)) {
        if (entry.id.type == 101) {
          uidResult.telemetry = entry.telemetry;
        }
      }
      BeaconScanResult outEntry = convertZBv2BeaconIdType(uidResult);
      if (callbackType == 0) {
        delegate.onBeaconFound(outEntry);
      } else if (callbackType == 1) {
        delegate.onBeaconUpdate(outEntry);
      }
    }

    private void onDeviceFound(String deviceAddress, BeaconScanResult beaconScanResult) {
      Log.v(TAG, String.format("found %s, address %s", beaconScanResult, deviceAddress));

      // Stored before dispatch so the pairing loops can find this frame by address.
      deviceList.put(beaconScanResult.id, beaconScanResult);
      addressToScanResultMap.put(deviceAddress, beaconScanResult);

      BeaconId beaconId = beaconScanResult.id;
      if (isZbv2(beaconId)) {
        // Example: telemetry first finds no flag, so callbackType is 0 and the flag is set, but
        // with no stored UID nothing is reported; the UID then arrives and is reported found with
        // that telemetry. UID first instead is reported found, and the later first telemetry frame
        // yields an update.
        if (beaconScanResult.id.type == 101) {
          int callbackType = 0;
          if (deviceFoundMap.containsKey(deviceAddress) && deviceFoundMap.get(deviceAddress)) {
            callbackType = 1;
          } else {
            deviceFoundMap.put(deviceAddress, true);
          }
          maybeFindMatchingUidFrame(deviceAddress, beaconScanResult, callbackType);
        } else if (beaconScanResult.id.type == 100) {
          // A new UID frame is always reported found, and only then marks the address found.
          maybeFindMatchingTlmFrame(deviceAddress, beaconScanResult, 0);
          deviceFoundMap.put(deviceAddress, true);
        }
      } else {
        delegate.onBeaconFound(beaconScanResult);
      }
    }

    private void onDeviceUpdate(String deviceAddress, BeaconScanResult beaconScanResult) {
      Log.v(TAG, String.format("update %s, address %s", beaconScanResult, deviceAddress));
      // deviceList keeps the result stored when the id was first found; updates go to the delegate
      // without replacing it.
      BeaconId beaconId = beaconScanResult.id;
      if (isZbv2(beaconId)) {
        if (beaconScanResult.id.type == 101) {
          // A repeated telemetry frame refreshes the stored UID's telemetry and reports that UID
          // updated.
          maybeFindMatchingUidFrame(deviceAddress, beaconScanResult, 1);
        } else if (beaconScanResult.id.type == 100) {
          maybeFindMatchingTlmFrame(deviceAddress, beaconScanResult, 1);
        }
      } else {
        delegate.onBeaconUpdate(beaconScanResult);
      }
    }

    /**
     * Removes every beacon stored for the address from both maps and reports each one lost; an
     * unknown address is only logged.
     */
    private void onLost(String address) {
      if (!addressToScanResultMap.containsKey(address)) {
        Log.v(TAG, "onDeviceLost does not know about " + address);
        return;
      }

      List<BeaconScanResult> tmpLostResultList = new ArrayList<BeaconScanResult>();
      for (BeaconScanResult result : addressToScanResultMap.get(address)) {
        // remove returns null for ids already gone, for example after clearScanResults, so those
        // are not reported lost.
        result = deviceList.remove(result.id);
        if (result != null) {
          tmpLostResultList.add(result);
        }
      }
      addressToScanResultMap.removeAll(address);
      // Marks the address not found so its next first telemetry frame yields a found rather than
      // an update.
      deviceFoundMap.put(address, false);

      for (BeaconScanResult tmpLostResult : tmpLostResultList) {
        // Lost ZBv2 frames are reported with the converted type, as they were when found.
        if (isZbv2(tmpLostResult.id)) {
          delegate.onBeaconLost(convertZBv2BeaconIdType(tmpLostResult));
        } else {
          delegate.onBeaconLost(tmpLostResult);
        }
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      Log.e(TAG, new StringBuilder(24).append("scan failed: ").append(errorCode).toString());
    }

    synchronized public void clearScanResults() {
      deviceList.clear();
    }

    synchronized public int getScanResultsSize() {
      return deviceList.size();
    }
  }

  /** Used to identify the type of scan being done: serial or batch. */
  public enum ScanType {
    SERIAL,
    BATCH
  }

  /** Returns a DeviceAddressProvider that returns the address from the ScanResult. */
  private static class DefaultDeviceAddressProvider implements DeviceAddressProvider {
    @Override
    public String getDeviceAddress(ScanResult scanResult) {
      // Uses the device address carried in the scan result.
      return scanResult.getDevice().getAddress();
    }
  }
}
