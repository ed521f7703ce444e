package com.google.android.libraries.bluetoothle.scan.manager;

import android.content.Context;

import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.util.Clock;
import com.google.android.libraries.bluetoothle.scan.util.Logger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches results to BluetoothLeScanClients as necessary. Also receives results and notifies the
 * BluetoothLeScanClientModel as necessary.
 */
public class BluetoothLeScanClientManager {

  /** Comparator for ScanResults by timestamp. */
  private static final Comparator<ScanResult> TIMESTAMP_COMPARATOR = new Comparator<ScanResult>() {
    @Override
    public int compare(ScanResult lhs, ScanResult rhs) {
      // The difference is reduced to -1, 0 or 1 rather than cast to int, so a gap wider than the
      // int range cannot be truncated into the wrong sign.
      long delta = lhs.getTimestampMillis() - rhs.getTimestampMillis();
      return delta < 0 ? -1 : (delta > 0 ? 1 : 0);
    }
  };

  /** Holder for empty HashSet, the default case for {@link #getCumulativeFilters} */
  private static final Set<ScanFilter> EMPTY_FILTER_SET = new HashSet<ScanFilter>();

  final BluetoothLeScanClientScheduler clientScheduler;
  final BluetoothLeScanClientModel model;
  final BleStateReceiver bleStateReceiver;

  private final Clock clock;

  public BluetoothLeScanClientManager(Context context, Clock clock,
      BleStateReceiver bleStateReceiver) {
    // The scheduler needs this receiver at construction, so it is built first. Alarms go through
    // handleAlarmReceived(), which takes this manager's lock.
    final BluetoothLeAlarmScheduler.AlarmReceiver alarmReceiver =
        new BluetoothLeAlarmScheduler.AlarmReceiver() {
      @Override
      public void onAlarmReceived() {
        handleAlarmReceived();
      }
    };
    this.clock = clock;
    model = new BluetoothLeScanClientModel();
    clientScheduler = new BluetoothLeScanClientScheduler(model, context, clock, alarmReceiver);
    this.bleStateReceiver = bleStateReceiver;
    // bleStateCallback is a field initializer, so it is already set when the constructor body runs
    // here.
    this.bleStateReceiver.addCallback(bleStateCallback);
  }

  /** Notifies the manager that a device result has been received. */
  public synchronized void onScanResult(String uniqueAddress, ScanResult result) {
    // 1: all-matches callback type
    onScanResult(uniqueAddress, result, 1);
  }

  /**
   * Notifies the manager that a device result has been delivered by the hardware. If callbackType
   * is a hardware found (2) or lost (4) event, we need to figure out which client (if any) to
   * deliver the event to.
   */
  public synchronized void onScanResult(String uniqueAddress, ScanResult result,
      int callbackType) {
    // The model is updated before any client is notified, so a callback that reads the model sees
    // this result and its scan-cycle count.
    model.onScanResult(uniqueAddress, result, clock.getScanClock().getScanCycles());
    updateSerialClients(uniqueAddress, result, callbackType);
    updateBatchClients(result);
  }

  /**
   * Handles any scheduled tasks on behalf of {@link BluetoothLeScanClient}s and reschedules the
   * alarm.
   */
  public synchronized void onDeviceAwake() {
    processScheduledEvents();
    clientScheduler.updateAlarm();
  }

  /**
   * Adds a new scan client. Returns the new client, or null if Bluetooth is not enabled, in which
   * case the callback is notified of the failure.
   */
  public synchronized BluetoothLeScanClient addClient(List<ScanFilter> filters,
      ScanSettings settings, ScanCallback callback) {
    // Returns null here and registers nothing, so the receiver is not started for this call.
    if (!isBleEnabled()) {
      // Scanning fails if Bluetooth is not enabled (failure code 5).
      callback.onScanFailed(5);
      return null;
    }
    // Checked before the client is added: only the first client starts listening and asks for BLE.
    if (!model.hasClients()) {
      bleStateReceiver.startListening();
      bleStateReceiver.tryToEnableBleOnly();
    }
    // A report delay of exactly zero means per-result delivery. Any other value makes a batch
    // client.
    if (settings.getReportDelayMillis() == 0) {
      return addSerialClient(settings, filters, callback);
    } else {
      return addBatchClient(settings, filters, callback);
    }
  }

  /** Removes an existing scan client. */
  public synchronized void removeClient(ScanCallback callback) {
    model.removeClient(callback);
    // The receiver stops when the last client goes, whether serial or batch.
    if (!model.hasClients()) {
      bleStateReceiver.stopListening();
    }
    // With no clients left, this cancels the alarm rather than setting one.
    clientScheduler.updateAlarm();
  }

  /** Returns whether any of the existing clients want hardware scanning to run. */
  public synchronized boolean hasClientsDrawingPower() {
    // Scan mode 3 does not draw power on its own.
    for (BluetoothLeScanClient.SerialClient serialClient : model.serialClients.values()) {
      if (serialClient.settings.getScanMode() != 3) {
        return true;
      }
    }
    for (BluetoothLeScanClient.BatchClient batchClient : model.batchClients.values()) {
      if (batchClient.settings.getScanMode() != 3) {
        return true;
      }
    }
    return false;
  }

  /** Returns the cumulative set of filters from all clients. */
  public synchronized Set<ScanFilter> getCumulativeFilters() {
    Set<ScanFilter> cumulativeFilters = new HashSet<ScanFilter>();
    // If at least one client has empty filters, we should return empty filters.
    for (BluetoothLeScanClient serialClient : model.serialClients.values()) {
      // A client with null or empty filters wants every device, so no union of filters can cover
      // it. The shared empty set is returned for that case.
      if (serialClient.filtersList == null || serialClient.filtersList.isEmpty()) {
        return EMPTY_FILTER_SET;
      }
      cumulativeFilters.addAll(serialClient.filtersList);
    }
    for (BluetoothLeScanClient batchClient : model.batchClients.values()) {
      if (batchClient.filtersList == null || batchClient.filtersList.isEmpty()) {
        return EMPTY_FILTER_SET;
      }
      cumulativeFilters.addAll(batchClient.filtersList);
    }
    return cumulativeFilters;
  }

  /**
   * Returns the most aggressive hardware ScanMode from all clients. Will return -1 if no clients
   * are active.
   */
  public synchronized int getHighestPriorityScanMode() {
    // -1 marks "no client yet", and the first client's mode replaces it.
    int scanMode = -1;
    scanMode = getMaxPriorityScanMode(model.serialClients.values(), scanMode);
    scanMode = getMaxPriorityScanMode(model.batchClients.values(), scanMode);
    return scanMode;
  }

  /**
   * Returns the greatest common divisor of the report delays of all batch clients. Returns
   * zero when there are:
   * <ul>
   * <li>no clients</li>
   * <li>any serial clients</li>
   * <li>1 client whose delay is zero</li>
   * <li>multiple clients with delays having gcd 1</li>
   * </ul>
   */
  public synchronized long getGreatestCommonReportDelayMillis() {
    // If there are no batch clients, then zero must be returned.
    // If there are any serial clients, then zero must be returned. (Although their delay is
    // effectively zero and would reduce the gcd to zero, this check is an optimization.)
    if (!model.serialClients.isEmpty() || model.batchClients.isEmpty()) {
      return 0;
    }

    // In the 1 client case, the result of this method should be the client's report delay.
    if (model.batchClients.size() == 1) {
      return model.batchClients.values().iterator().next().settings.getReportDelayMillis();
    }

    // For more than one client, we have to examine all the delays, and possibly return zero.
    BigInteger gcd =
        BigInteger.valueOf(model.batchClients.values().iterator().next()
            .settings.getReportDelayMillis());
    // The first client is visited again; gcd(x, x) = x, so this changes nothing. Example: delays
    // 10000 and 15000 give 5000, while 3000 and 7000 reach 1, so 0 is returned.
    for (BluetoothLeScanClient client : model.batchClients.values()) {
      gcd = gcd.gcd(BigInteger.valueOf(client.settings.getReportDelayMillis()));
      // Once the gcd is 1 it cannot rise again, so the loop stops early.
      if (gcd.longValue() == 1) {
        return 0;
      }
    }
    return gcd.longValue();
  }

  /**
   * Not synchronized; it only reads the receiver's state.
   */
  public boolean isBleEnabled() {
    return bleStateReceiver.isBleEnabled();
  }

  /**
   * Notifies the manager that an alarm has been received. May result in lost device detections,
   * batch events being delivered, or both.
   */
  synchronized void handleAlarmReceived() {
    processScheduledEvents();
    clientScheduler.updateAlarm();
  }

  /**
   * Package-private and unsynchronized; both callers already hold the manager lock.
   */
  void processScheduledEvents() {
    detectLostDevices();
    deliverBatchResults();
  }

  private void detectLostDevices() {
    // Walk through the recently seen devices and check their last seen time and scan cycles to
    // see whether serial clients need to be notified of a lost event. Devices that no client is
    // still tracking and that have not been seen for a while are dropped from the model.
    Iterator<Map.Entry<String, Double>> it = model.recentAddressToLastSeenScanCycles.entrySet()
        .iterator();
    // Epoch time, because result timestamps are compared directly against it here.
    long nowRealtimeMillis = clock.currentTimeMillis();
    double nowScanCycles = clock.getScanClock().getScanCycles();
    while (it.hasNext()) {
      Map.Entry<String, Double> recent = it.next();
      String uniqueAddress = recent.getKey();
      // Never null: both model maps always gain and lose an address together.
      ScanResult latestResult = model.recentScanResults.get(uniqueAddress);
      long lastSeenRealtimeMillis = latestResult.getTimestampMillis();
      double lastSeenScanCycles = recent.getValue();
      boolean existingClients = false;

      // Make a copy, since detecting a lost event may lead to removeClient()
      List<BluetoothLeScanClient.SerialClient> clients =
          new ArrayList<>(model.serialClients.values());
      for (BluetoothLeScanClient.SerialClient client : clients) {
        if (client.addressesSeen.contains(uniqueAddress)) {
          // Either test alone is enough to count the device as lost for this client.
          if (client.shouldConsiderAsLostWithScanCycles(nowScanCycles, lastSeenScanCycles)
              || client.shouldConsiderAsLostWithTimeDelay(nowRealtimeMillis, latestResult)) {
            signalDeviceLost(client, uniqueAddress);
          } else {
            existingClients = true;
          }
        }
      }
      // An address is dropped only if no client still tracks it and it is older than the default
      // lost delay. Both maps are pruned together to keep their keys equal.
      if (!existingClients
          && lastSeenRealtimeMillis < (nowRealtimeMillis - ScanSettings.DEFAULT_SCAN_LOST_MILLIS)) {
        // Removal goes through the iterator so the ongoing walk stays valid.
        it.remove();
        model.recentScanResults.remove(uniqueAddress);
      }
    }
  }

  /**
   * Signals that a device has been lost. Under the hood, it's bookkeeping. If the client wanted
   * lost events, it will get one. Regardless, client will no longer be considered to have seen the
   * device (an internal state for precisely these two scenarios).
   */
  private void signalDeviceLost(BluetoothLeScanClient.SerialClient client, String uniqueAddress) {
    // 1: all matches, 4: match lost
    boolean fireAllMatchesStyle = (client.settings.getCallbackType() & 1) != 0;
    boolean fireLostStyle = (client.settings.getCallbackType() & 4) != 0;
    // The address is removed first, so a lost event fires at most once per sighting, and never for
    // an address this client had not seen.
    if (client.addressesSeen.remove(uniqueAddress)
        && (fireAllMatchesStyle || fireLostStyle)) {
      client.sendOnLost(uniqueAddress);
    }
  }

  private BluetoothLeScanClient.SerialClient addSerialClient(ScanSettings settings, List<ScanFilter> filtersList,
      ScanCallback callback) {
    // A callback may be added again while it is still registered. Keep the addressesSeen so we
    // don't send redundant first sightings.
    BluetoothLeScanClient.SerialClient oldClient = model.serialClients.get(callback);
    // The old set instance is carried over, so addresses already reported are not sent again as
    // first matches.
    Set<String> addressesSeen = oldClient == null ? new HashSet<String>() : oldClient.addressesSeen;
    BluetoothLeScanClient.SerialClient client =
        new BluetoothLeScanClient.SerialClient(settings, filtersList, callback, addressesSeen);
    // First sightings are replayed only for a callback that is not yet registered.
    if (oldClient == null) {
      deliverFirstSightingsForNewClient(client);
    }
    model.addSerialClient(callback, client);
    clientScheduler.updateAlarm();
    return client;
  }

  /**
   * Returns whether the client's callback type is first match (2), match lost (4), or both (6),
   * without all matches.
   */
  private boolean clientWantsFoundOrLostEventsOnly(int cbTypes) {
    // Exact matches only. Types 3, 5 and 7 include all-matches (1) and take the software path
    // below.
    boolean ret = (cbTypes == 2)
        || (cbTypes == 4)
        || (cbTypes == 6);
    return ret;
  }

  private void updateSerialClients(String uniqueAddress, ScanResult result,
      int hardwareCallbackType) {
    // Make a copy, since delivering a result may lead to removeClient()
    List<BluetoothLeScanClient.SerialClient> clients =
        new ArrayList<BluetoothLeScanClient.SerialClient>(model.serialClients.values());
    for (BluetoothLeScanClient.SerialClient client : clients) {
      if (!client.matchesAnyFilter(result)) {
        continue;
      }

      int clientCallbackType = client.settings.getCallbackType();
      if (client.settings.isHardwareFoundAndLostSupported &&
          clientWantsFoundOrLostEventsOnly(clientCallbackType)) {
        if (hardwareCallbackType == 2) {
          // Hardware-delivered found event: pass it along.
          Logger.logDebug("hardware onFound event for " + result.getDevice().getAddress());
          client.sendOnScan(true /* isFirstMatch? */, result);
        } else if (hardwareCallbackType == 4) {
          // Hardware-delivered lost event: pass it along.
          Logger.logDebug("hardware onLost event for " + result.getDevice().getAddress());
          client.sendOnLost(uniqueAddress);
        } else {
          Logger.logWarning("updateSerialClients got callbackType of " + hardwareCallbackType
              + " but we think this is a MNC hardware-delivered found or lost event!");
        }
        // Moves on to the next client. Clients after this one in the copy are still examined.
        continue;
      }

      // Which we want depends on which we have seen already AND the client's preference.
      boolean seenItBefore = client.addressesSeen.contains(uniqueAddress);
      boolean fireFirstMatchStyle = (clientCallbackType & 2) != 0;
      boolean fireAllMatchesStyle = (clientCallbackType & 1) != 0;

      // Recorded before delivery, so a callback that re-enters sees the address as already seen.
      if (!seenItBefore) {
        client.addressesSeen.add(uniqueAddress);
      }
      // Type 2 fires once per address. Type 1 fires every time. Type 3 fires every time, with
      // isFirstMatch true only on the first.
      if ((fireFirstMatchStyle && !seenItBefore) || fireAllMatchesStyle) {
        client.sendOnScan(!seenItBefore, result);
      }
    }
  }

  private BluetoothLeScanClient addBatchClient(ScanSettings settings, List<ScanFilter> filtersList,
      ScanCallback callback) {
    // Based on elapsed realtime. Example: delay 5000 registered at 100000 gives the first delivery
    // at 105000.
    final long nextDeliveryTimeMillis =
        clock.elapsedRealtimeMillis() + settings.getReportDelayMillis();
    BluetoothLeScanClient.BatchClient client =
        new BluetoothLeScanClient.BatchClient(settings, filtersList, callback,
            nextDeliveryTimeMillis);
    if (!model.batchClients.containsKey(callback)) {
      deliverFirstSightingsForNewClient(client);
    }
    model.addBatchClient(callback, client);
    clientScheduler.updateAlarm();
    return client;
  }

  /**
   * Upon registration, a client may want to know about any or all devices currently in range.
   * These are delivered immediately from the recently seen devices that are not yet considered lost
   * and match the client's filters.
   */
  private void deliverFirstSightingsForNewClient(BluetoothLeScanClient client) {
    int clientCallbackType = client.settings.getCallbackType();
    // 2: first match, 1: all matches
    boolean fireFirstMatchStyle = (clientCallbackType & 2) != 0;
    boolean fireAllMatchesStyle = (clientCallbackType & 1) != 0;
    if (!fireFirstMatchStyle && !fireAllMatchesStyle) {
      return;
    }
    final long nowEpochTimeMillis = clock.currentTimeMillis();
    final double nowScanCycles = clock.getScanClock().getScanCycles();
    // Exactly one of batch and serial is non-null, depending on the client's concrete type.
    final BluetoothLeScanClient.BatchClient batch =
        (client instanceof BluetoothLeScanClient.BatchClient)
        ? (BluetoothLeScanClient.BatchClient)client : null;
    final BluetoothLeScanClient.SerialClient serial =
        (client instanceof BluetoothLeScanClient.SerialClient)
        ? (BluetoothLeScanClient.SerialClient)client : null;
    final List<ScanResult> firstBatch = new ArrayList<ScanResult>();
    final Iterator<Map.Entry<String, Double>> it =
        model.recentAddressToLastSeenScanCycles.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Double> recent = it.next();
      String uniqueAddress = recent.getKey();
      double lastSeenScanCycles = recent.getValue();
      ScanResult latestResult = model.recentScanResults.get(uniqueAddress);
      // Skips devices this client would already count as lost, and devices outside its filters.
      if (client.shouldConsiderAsLostWithScanCycles(nowScanCycles, lastSeenScanCycles) ||
          client.shouldConsiderAsLostWithTimeDelay(nowEpochTimeMillis, latestResult) ||
          !client.matchesAnyFilter(latestResult)) {
        continue;
      }
      if (batch != null) {
        firstBatch.add(latestResult);
      } else {
        // Serial clients get each device at once as a first match and have it marked seen. Batch
        // clients get them all in one list below.
        serial.sendOnScan(true, latestResult);
        serial.addressesSeen.add(uniqueAddress);
      }
    }
    // No batch callback is made when nothing qualifies.
    if (batch != null && !firstBatch.isEmpty()) {
      batch.sendOnBatch(firstBatch);
    }
  }

  private void updateBatchClients(ScanResult result) {
    for (BluetoothLeScanClient.BatchClient batchClient : model.batchClients.values()) {
      // Clients with scan result type 1 don't collect results here.
      if (batchClient.settings.getScanResultType() != 1 &&
          batchClient.matchesAnyFilter(result)) {
        batchClient.results.add(result);
      }
    }
  }

  private void deliverBatchResults() {
    final long nowMillis = clock.elapsedRealtimeMillis();
    // Note that sendOnBatch() may result in us being asked to remove a client.
    // Therefore, we need to make a copy of model.batchClients.values() before delivering
    // so we don't cause a concurrent exception.
    List<BluetoothLeScanClient.BatchClient> clients =
        new ArrayList<BluetoothLeScanClient.BatchClient>(model.batchClients.values());
    for (BluetoothLeScanClient.BatchClient client : clients) {
      // Only clients whose delivery time has come are flushed. The rest keep collecting.
      if (client.nextDeliveryTimeMillis <= nowMillis) {
        flushBatchClient(client, nowMillis);
      }
    }
  }

  private void flushBatchClient(BluetoothLeScanClient.BatchClient batchClient, long nowMillis) {
    final List<ScanResult> batch = sorted(batchClient.results);
    // The sorted copy is made before clearing, so results that arrive during the callback go into
    // the next batch.
    batchClient.results.clear();
    batchClient.sendOnBatch(batch);
    // Schedule the next delivery unless it has already been moved into the future.
    if (batchClient.nextDeliveryTimeMillis <= nowMillis) {
      batchClient.nextDeliveryTimeMillis = nowMillis + batchClient.settings.getReportDelayMillis();
    }
  }

  private int getMaxPriorityScanMode(Collection<? extends BluetoothLeScanClient> clients,
      int currentScanMode) {
    for (BluetoothLeScanClient client : clients) {
      // The first client replaces -1. After that, a mode wins only with a strictly higher
      // priority, so ties keep the earlier one.
      if (currentScanMode == -1
          || (ScanSettings.getScanModePriority(client.settings.getScanMode())
              > ScanSettings.getScanModePriority(currentScanMode))) {
        currentScanMode = client.settings.getScanMode();
      }
    }
    return currentScanMode;
  }

  /** Notify all clients that the scan failed. */
  public synchronized void invokeOnScanFailed(int errorCode) {
    // Make a copy since invoking the callback can lead modifications to model.serialClients.
    List<BluetoothLeScanClient.SerialClient> serialCopy =
        new ArrayList<BluetoothLeScanClient.SerialClient>(model.serialClients.values());
    // The map is cleared before any callback runs, so a removeClient() from inside a callback
    // finds nothing. The alarm and receiver are left as they are.
    model.serialClients.clear();
    for (BluetoothLeScanClient.SerialClient client : serialCopy) {
      client.callback.onScanFailed(errorCode);
    }
    // Make a copy since invoking the callback can lead modifications to model.batchClients.
    List<BluetoothLeScanClient.BatchClient> batchCopy =
        new ArrayList<BluetoothLeScanClient.BatchClient>(model.batchClients.values());
    model.batchClients.clear();
    for (BluetoothLeScanClient.BatchClient client : batchCopy) {
      client.callback.onScanFailed(errorCode);
    }
  }

  private static List<ScanResult> sorted(List<ScanResult> osResults) {
    List<ScanResult> results = new ArrayList<ScanResult>(osResults);
    // Collections.sort is stable, so results with equal timestamps keep their arrival order.
    Collections.sort(results, TIMESTAMP_COMPARATOR);
    return results;
  }

  /**
   * Callback that Ble state changes are received by. When Bluetooth is disabled, all clients are
   * notified that the scan failed.
   */
  final BleStateReceiver.Callback bleStateCallback = new BleStateReceiver.Callback() {
    @Override
    public void onBluetoothDisabled() {
      Logger.logDebug("ClientManager - onBluetoothDisabled");
      // Uses the same failure code as addClient() when Bluetooth is off.
      invokeOnScanFailed(5);
    }

    @Override
    public void onBluetoothEnabled() {
      Logger.logDebug("ClientManager - onBluetoothEnabled");
    }

    @Override
    public void onBleOnlyEnabled() {
      Logger.logDebug("ClientManager - onBleOnlyEnabled");
    }
  };
}
