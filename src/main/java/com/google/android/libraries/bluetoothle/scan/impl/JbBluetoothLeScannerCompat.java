/*
 * Emulates duty-cycled LE scanning on the legacy BluetoothAdapter.startLeScan API. A scan cycle
 * starts when a client is added, when BLE becomes available or when the scheduler's alarm fires.
 * Each cycle holds a partial wake lock and runs the OS scan on a background thread for the mode's
 * active window, draining queued sightings to the client manager every 50 ms. It then stops the
 * scan, schedules the next alarm after the idle gap and releases the wake lock. Sightings pass
 * from the OS callback to the background thread through a lock-guarded list, and an atomic flag
 * keeps cycles from overlapping.
 */
package com.google.android.libraries.bluetoothle.scan.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.google.android.libraries.bluetoothle.scan.BluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.manager.BleStateReceiver;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeAlarmScheduler;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeAlarmScheduler.AlarmReceiver;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeScanClient;
import com.google.android.libraries.bluetoothle.scan.manager.BluetoothLeScanClientManager;
import com.google.android.libraries.bluetoothle.scan.util.Clock;
import com.google.android.libraries.bluetoothle.scan.util.Logger;
import com.google.android.libraries.bluetoothle.scan.util.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Bluetooth LE scanner implementation for Android Jellybean devices.
 *
 * <p>The class extends {@link BluetoothLeScannerCompat} in order to maintain backward-compatible
 * API.
 *
 */
@TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
public class JbBluetoothLeScannerCompat extends BluetoothLeScannerCompat {

  /**
   * Passed to the alarm scheduler as its action when the production constructor builds it.
   */
  private static final String ALARM_ACTION =
      "com.google.android.libraries.bluetoothle.scan.impl.JbBluetoothLeScannerCompat.ALARM";

  // # scan cycle intervals for each repeat mode.

  static final int LOW_POWER_ACTIVE_MILLIS = 1500;

  /**
   * One low power cycle is 1500 ms active plus 148500 ms idle, 150000 ms in all.
   */
  static final int LOW_POWER_IDLE_MILLIS = 148500;

  static final int BALANCED_ACTIVE_MILLIS = 1500;

  /**
   * One balanced cycle is 1500 ms active plus 13500 ms idle, 15000 ms in all.
   */
  static final int BALANCED_IDLE_MILLIS = 13500;

  static final int LOW_LATENCY_ACTIVE_MILLIS = 1500;

  /**
   * One low latency cycle is 1500 ms active plus 167 ms idle, about 1667 ms in all.
   */
  static final int LOW_LATENCY_IDLE_MILLIS = 167;

  /**
   * Set by getAndSet in launchBackgroundScan and cleared last in activeScanEnd, so a second
   * trigger from the alarm, startScan or notifyBleAvailable is ignored while a cycle runs.
   */
  private final AtomicBoolean activelyScanning = new AtomicBoolean(false);

  private final BluetoothAdapter bluetoothAdapter;

  private final BluetoothLeAlarmScheduler scheduler;

  private final Executor backgroundExecutor;

  /** Held while a background scan cycle is running. */
  private final WakeLock wakeLock;

  private final Clock clock;

  /** Tracks scan clients and delivers scan results to them. */
  private final BluetoothLeScanClientManager clientManager;

  /**
   * Records information that is cacheable from the {@link BluetoothDevice} and scan record/rssi
   * from {@link LeScanCallback}.
   */
  static class UnprocessedSighting {
    /** The Bluetooth device that was found. */
    BluetoothDevice device;

    /** Received signal strength. */
    int rssi;

    /** The content of the advertisement record offered by the device. */
    byte[] scanRecordBytes;

    /**
     * Clock time at the callback converted to nanoseconds, so it has only millisecond precision:
     * 1000 ms becomes 1,000,000,000 ns.
     */
    long timestampNanos;

    public UnprocessedSighting(
        BluetoothDevice device, int rssi, byte[] scanRecordBytes, long timestampNanos) {
      this.device = device;
      this.rssi = rssi;
      this.scanRecordBytes = scanRecordBytes;
      this.timestampNanos = timestampNanos;
    }

    /** Builds a {@link ScanResult} object from the UnprocessedSighting data. */
    ScanResult toScanResult() {
      // Parsing the raw record happens here, on the draining thread, not in the OS callback.
      return new ScanResult(device, ScanRecord.parseFromBytes(scanRecordBytes), rssi, timestampNanos);
    }
  }

  /** A queue of references to scan results. */
  private final List<UnprocessedSighting> incomingScanQueue = new ArrayList<>();

  /** Receives sighting data from Android and queues it for processing. */
  final LeScanCallback leScanCallback =
      new LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int signal, byte[] scanRecord) {
          long timestampNanos = TimeUnit.MILLISECONDS.toNanos(
                  clock.currentTimeMillis());
          // The OS callback thread adds and the background thread drains, so both take this lock.
          synchronized (incomingScanQueue) {
            incomingScanQueue.add(new UnprocessedSighting(
                    device, signal, scanRecord, timestampNanos));
          }
        }
      };

  /** Returns a new instance of {@link JbBluetoothLeScannerCompat}. */
  public JbBluetoothLeScannerCompat(
      Context context,
      BluetoothManager bluetoothManager,
      PowerManager powerManager,
      BleStateReceiver bleStateReceiver) {
    super(bleStateReceiver);

    bluetoothAdapter = bluetoothManager.getAdapter();
    // A partial wake lock keeps the CPU running during the active window; it is acquired and
    // released once per cycle.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleScanCompatLib_WakeLock");
    clock = new SystemClock();
    clientManager = new BluetoothLeScanClientManager(context, clock, bleStateReceiver);
    backgroundExecutor = Executors.newSingleThreadExecutor();
    // Each alarm the scheduler delivers starts another scan cycle.
    scheduler =
        new BluetoothLeAlarmScheduler(
            context,
            new AlarmReceiver() {
              @Override
              public void onAlarmReceived() {
                launchBackgroundScan();
              }
            },
            ALARM_ACTION);
  }

  /**
   * Lets the caller supply every collaborator instead of building them from a Context.
   */
  JbBluetoothLeScannerCompat(
      BluetoothManager bluetoothManager,
      Clock clock,
      WakeLock wakeLock,
      BluetoothLeScanClientManager scanClientManager,
      BleStateReceiver bleStateReceiver,
      BluetoothLeAlarmScheduler scheduler,
      Executor backgroundExecutor) {
    super(bleStateReceiver);
    bluetoothAdapter = bluetoothManager.getAdapter();
    this.wakeLock = wakeLock;
    this.clock = clock;
    this.clientManager = scanClientManager;
    this.scheduler = scheduler;
    this.backgroundExecutor = backgroundExecutor;
  }

  private void launchBackgroundScan() {
    // The client manager is told the device is awake even when no cycle will start.
    clientManager.onDeviceAwake();
    // Only scan while some client is drawing power
    if (!clientManager.hasClientsDrawingPower()) {
      Logger.logDebug("Not starting background ScanCycle since no clients are drawing power");
      return;
    }
    // getAndSet makes the check and the claim one atomic step, so only one caller wins.
    boolean wasAlreadyScanning = activelyScanning.getAndSet(true);
    if (wasAlreadyScanning) {
      Logger.logDebug("Not starting background ScanCycle because already active");
      return;
    }
    final int activeMillis = getScanActiveMillis();
    long startTime = clock.elapsedRealtimeMillis();
    // For example, a start of 10000 ms with a 1500 ms window ends the loop at 11500 ms.
    final long finishAtMillis = startTime + activeMillis;

    // Acquired here before the hand-off; released in activeScanEnd from the task's finally block.
    wakeLock.acquire();
    backgroundExecutor.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              startLeScan();
              // The scan clock sees the active window only while the scan runs; activeScanEnd sets
              // it back to 0.
              clock.getScanClock().setMillisPerScanCycle(activeMillis);
              // The loop also ends early once no client draws power.
              while (clock.elapsedRealtimeMillis() < finishAtMillis
                  && clientManager.hasClientsDrawingPower()) {
                // Polling every 50 ms gives about 30 drains in a 1500 ms window. Sightings queued
                // after the final drain stay queued until the next cycle's first drain.
                Thread.sleep(50);
                processAvailableScanResults();
              }
            } catch (Exception e) {
              Logger.logError("Exception in background ScanCycle", e);
            } finally {
              // Runs even on an exception or interrupt, including an OS scan that fails to start,
              // so the OS scan stops, the wake lock is released and the flag clears.
              stopLeScan();
              activeScanEnd();
            }
          }
        });
  }

  /**
   * The next alarm is set before the wake lock is released, and the flag clears last, so no new
   * cycle can start until cleanup is done.
   */
  void activeScanEnd() {
    clock.getScanClock().setMillisPerScanCycle(0);
    updateAlarm();
    wakeLock.release();
    activelyScanning.set(false);
  }

  private void startLeScan() {
    bluetoothAdapter.startLeScan(leScanCallback);
  }

  /**
   * Exceptions are swallowed so the finally block still reaches activeScanEnd.
   */
  private void stopLeScan() {
    try {
      bluetoothAdapter.stopLeScan(leScanCallback);
    } catch (Exception e) {
      Logger.logError("Exception thrown in bluetoothAdapter.stopLeScan()", e);
    }
  }

  void processAvailableScanResults() {
    List<UnprocessedSighting> pendingReports;
    // A snapshot is taken and the list cleared under the lock; delivery happens outside it, so the
    // OS callback is not blocked while clients run.
    synchronized(incomingScanQueue) {
      pendingReports = new ArrayList<>(incomingScanQueue);
      incomingScanQueue.clear();
    }
    for (UnprocessedSighting result : pendingReports) {
      // A sighting with a null device is delivered with a null address.
      String address = result.device == null ? null : result.device.getAddress();
      clientManager.onScanResult(address, result.toScanResult());
    }
  }

  @Override
  public synchronized boolean startScan(
      List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
    // The result reports only whether the client manager returned a client, not whether a cycle
    // started; a cycle may already be running or no client may draw power.
    BluetoothLeScanClient client = clientManager.addClient(filters, settings, callback);
    launchBackgroundScan();
    return client != null;
  }

  @Override
  public synchronized void stopScan(ScanCallback callback) {
    clientManager.removeClient(callback);
    // Either reschedules the next cycle or, if no client still draws power, cancels the alarm.
    updateAlarm();
  }

  /** Starts a background scan once BLE becomes available. */
  @Override
  protected void notifyBleAvailable() {
    Logger.logDebug("JB Scanner - notifyBleAvailable");
    launchBackgroundScan();
  }

  private void updateAlarm() {
    // For example, in balanced mode at 20000 ms the alarm is set for 33500 ms.
    if (clientManager.hasClientsDrawingPower()) {
      scheduler.setAlarm(clock.elapsedRealtimeMillis() + getScanIdleMillis());
    } else {
      scheduler.cancelAlarm();
      Logger.logInfo("Scan : No clients left, canceling alarm.");
    }
  }

  // Scan modes: 0 = low power, 2 = low latency, anything else = balanced.
  int getScanActiveMillis() {
    // All three active windows are 1500 ms, so the mode changes only the idle gap.
    switch (clientManager.getHighestPriorityScanMode()) {
      case 0:
        return LOW_POWER_ACTIVE_MILLIS;
      case 2:
        return LOW_LATENCY_ACTIVE_MILLIS;
      default:
        return BALANCED_ACTIVE_MILLIS;
    }
  }

  int getScanIdleMillis() {
    // For example, mode 0 gives 148500 ms and mode 2 gives 167 ms.
    switch (clientManager.getHighestPriorityScanMode()) {
      case 0:
        return LOW_POWER_IDLE_MILLIS;
      case 2:
        return LOW_LATENCY_IDLE_MILLIS;
      default:
        return BALANCED_IDLE_MILLIS;
    }
  }
}
