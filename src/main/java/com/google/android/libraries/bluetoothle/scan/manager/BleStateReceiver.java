package com.google.android.libraries.bluetoothle.scan.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.libraries.bluetoothle.scan.util.AndroidReflectionUtils;
import com.google.android.libraries.bluetoothle.scan.util.Logger;
import com.google.android.libraries.bluetoothle.scan.util.OsBluetoothAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Interface to Android BT radio
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleStateReceiver {

  /**
   * Reads the system adapter and, on Android M and later, looks up the BLE-only state action by
   * reflection.
   */
  public BleStateReceiver(Context context, boolean canUseOnlyBle) {
    this.context = context;
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter btAdapter = manager.getAdapter();
    this.osBtAdapter = new OsBluetoothAdapter(btAdapter);
    this.isRegistered = false;
    this.canUseBleAlwaysAvailableMode = canUseOnlyBle;
    this.callbacks = new HashSet<>();
    // Before M, or when the lookup finds nothing, this stays null, so the filter below and the
    // action check in onIntentReceived both skip it.
    this.actionBleStateChanged = AndroidReflectionUtils.isAndroidMPlus() ?
        AndroidReflectionUtils
            .getStringConstant(btAdapter, "ACTION_BLE_STATE_CHANGED") :
        null;

    this.intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    if (canUseBleAlwaysAvailableMode && actionBleStateChanged != null) {
      // Also listen for the BLE-only mode
      intentFilter.addAction(actionBleStateChanged);
    }
  }

  /**
   * Uses the given adapter and does no reflection lookup. Because the action string here is
   * non-null, the filter also registers it whenever BLE-only mode is allowed.
   */
  public BleStateReceiver(
      Context context,
      boolean canUseOnlyBle,
      OsBluetoothAdapter osBtAdapter) {
    this.context = context;
    this.osBtAdapter = osBtAdapter;
    this.isRegistered = false;
    this.canUseBleAlwaysAvailableMode = canUseOnlyBle;
    this.callbacks = new HashSet<>();
    // assign constants
    this.actionBleStateChanged = "not-used";

    this.intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    if (canUseBleAlwaysAvailableMode && actionBleStateChanged != null) {
      // Also listen for the BLE-only mode
      intentFilter.addAction(actionBleStateChanged);
    }
  }

  public synchronized void addCallback(Callback callback) {
    callbacks.add(callback);
  }

  private synchronized Set<Callback> snapshotCallbacks() {
    return new HashSet<>(callbacks);
  }

  /**
   * Determines if Bluetooth is enabled or there is a system supported Ble-Only mode.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public boolean isBleEnabled() {
    // Returns true when BLE-only mode is allowed and supported, even if that mode is not currently
    // active.
    return osBtAdapter.isBtEnabled() ||
        (canUseBleAlwaysAvailableMode && osBtAdapter.isBleAlwaysAvailableSupported());
  }

  /**
   * Starts listening for state changes.
   */
  public void startListening() {
    // Sets isRegistered so that stopListening knows to unregister.
    context.registerReceiver(btStateReceiver, intentFilter);
    isRegistered = true;
  }

  /**
   * Stops listening for state changes.
   */
  public void stopListening() {
    if (this.isRegistered) {
      try {
        // Leaves BLE-only mode before unregistering, but only where this receiver could have
        // entered it.
        if (canUseBleAlwaysAvailableMode && osBtAdapter.isBleAlwaysAvailableSupported()) {
          osBtAdapter.maybeDisableOnlyBle();
        }
        context.unregisterReceiver(btStateReceiver);
      } catch (IllegalArgumentException ignored) {
        // can throw if not registered yet
      }
      // Cleared even if unregistering threw, so a second stopListening call does nothing.
      this.isRegistered = false;
    }
  }

  /**
   * If Bluetooth is off, attempts to enter special opportunistic BLE-only mode.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void tryToEnableBleOnly() {
    // Only tries when classic Bluetooth is off. If it is on, BLE is already usable.
    if (!osBtAdapter.isBtEnabled() && canUseBleAlwaysAvailableMode
        && osBtAdapter.isBleAlwaysAvailableSupported()) {
      osBtAdapter.maybeEnableOnlyBle();
    }
  }

  // Callback for BT state change events.
  public interface Callback {
    /** Called when Bluetooth is fully enabled. */
    void onBluetoothEnabled();

    /** Called when Bluetooth is not enabled or BLE only mode can't be enabled. */
    void onBluetoothDisabled();

    /** Called when Bluetooth was disabled but BLE-Only mode has been enabled. */
    void onBleOnlyEnabled();
  }

  void onIntentReceived(Intent intent) {
    final String action = intent.getAction();
    Logger.logDebug(
        "Bluetooth state Intent received with action: " + action);

    // Both actions are handled alike. The current state is read back from the adapter, not from
    // the intent extras.
    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ||
        (actionBleStateChanged != null && actionBleStateChanged.equals(action))) {

      final int state = osBtAdapter.getBleState();
      Logger.logDebug("BLE: current state " + state);

      // Any state not listed here, such as turning on or turning off, produces no callback.
      switch (state) {
        case STATE_BLE_ON:
          // Without BLE-only permission, the intent is ignored and no callback fires.
          if (!canUseBleAlwaysAvailableMode) {
            return;
          }
          int notifySize = callbacks.size();
          Logger.logDebug("onBleOnlyEnabled to callbacks: " + notifySize);
          for (Callback callback : snapshotCallbacks()) {
            callback.onBleOnlyEnabled();
          }
          break;
        case BluetoothAdapter.STATE_OFF:
          handleBtOff();
          break;
        case BluetoothAdapter.STATE_ON:
          notifySize = callbacks.size();
          Logger.logDebug("onBluetoothEnabled to callbacks: " + notifySize);
          for (Callback callback : snapshotCallbacks()) {
            callback.onBluetoothEnabled();
          }
          break;
      }
    }
  }

  private void handleBtOff() {
    // If we can use the BLE-only mode, try switching to it.
    boolean bleOnly = false;
    if (canUseBleAlwaysAvailableMode && osBtAdapter.isBleAlwaysAvailableSupported()) {
      // Returns whether the switch was started. The result arrives later as another state-change
      // intent.
      bleOnly = osBtAdapter.maybeEnableOnlyBle();
    }

    // Callbacks hear onBluetoothDisabled only when BLE-only mode could not be started. Otherwise
    // onBleOnlyEnabled follows from the later intent.
    if (!bleOnly) {
      Logger.logDebug("unable to start BLE-only mode");
      for (Callback callback : snapshotCallbacks()) {
        callback.onBluetoothDisabled();
      }
    } else {
      Logger.logDebug("Started BLE-only mode, will wait for state change");
    }
    // else we're still in the process of entering "only" mode for the radio.
  }

  boolean isRegistered;
  private final boolean canUseBleAlwaysAvailableMode;
  private final Context context;
  private final OsBluetoothAdapter osBtAdapter;
  private final Set<Callback> callbacks;
  private final String actionBleStateChanged;
  static final int STATE_BLE_ON = 15;
  private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onIntentReceived(intent);
    }
  };
  private final IntentFilter intentFilter;
}
