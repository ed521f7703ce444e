/*
 * Runs as an Android service that takes command Intents, drives a beacon scanner, asks a server
 * client for the attachments of sighted beacons, and reports results to clients by local
 * broadcast. onStartCommand sends each Intent to a handler by its action. START stores the
 * Settings, builds the scanner and server client once, and applies attachment types, scan
 * priority, range and beacon types. Scanner callbacks are queued on a thread pool, where each
 * result is looked up with sightBeacons and broadcast only if attachments came back. A mock mode
 * feeds synthetic scan results through the same handlers, and STOP clears the types, stops the
 * scanner and calls stopSelf.
 */
package com.google.android.libraries.location.beacon.visitor;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.libraries.location.beacon.shared.BeaconAttachment;
import com.google.android.libraries.location.beacon.shared.BeaconEvent;
import com.google.android.libraries.location.beacon.shared.BeaconId;
import com.google.android.libraries.location.beacon.shared.BeaconRange;
import com.google.android.libraries.location.beacon.shared.BeaconScanResult;
import com.google.android.libraries.location.beacon.shared.BeaconScanner;
import com.google.android.libraries.location.beacon.shared.BeaconScannerImpl;
import com.google.android.libraries.location.beacon.shared.BeaconServerClient;
import com.google.android.libraries.location.beacon.shared.DefaultBeaconServerClient;
import com.google.android.libraries.location.beacon.shared.ErrorCode;
import com.google.android.libraries.location.beacon.shared.Settings;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that looks up beacon attachments on behalf of a client
 * and responds to clients via local broadcast Intents.
 * Expects to be given a {@link Settings} object through the Intent.
 */
public class ProximityService extends Service {

  private static final String TAG = ProximityService.class.getSimpleName();

  /**
   * Passed to the server client builder as its HTTP retry count.
   */
  private static final int NUM_REQUEST_RETRIES = 3;

  /**
   * One callback instance is attached to every scanner this service creates or is given, so all
   * scan results pass through the executor.
   */
  private final BeaconScanner.BeaconCallback beaconCallback = new ProximityBeaconCallback();

  /**
   * Wrapped in a synchronized set because handleStart and handleStop change it on the main thread
   * while pool threads pass it to sightBeacons.
   */
  private final Set<BeaconAttachment.NamespacedType> namespacedTypes =
      Collections.synchronizedSet(new HashSet<BeaconAttachment.NamespacedType>());
  /**
   * Null until a START Intent carrying settings_extra arrives; initializeDependencies needs it to
   * build the scanner and server client.
   */
  private Settings settings;
  /**
   * Built once by initializeDependencies and reused by every later START, even one carrying
   * different Settings.
   */
  private BeaconScanner scanner;
  private BeaconServerClient beaconServerClient;
  private BroadcastManagerWrapper broadcastManager;
  /**
   * Recorded for stopSelf(int), which stops the service only if no newer start request has arrived
   * since this id.
   */
  private int lastStartId;

  /**
   * Null until a START Intent carries range_extra; handleBeaconFound compares each found result
   * against it.
   */
  private BeaconRange.Range range;

  private static final int NUM_THREADS = 10;
  /**
   * Up to 10 scan results are handled at once, so the found, update and lost handlers can run in
   * parallel and finish out of order.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);

  /**
   * Set only by a MOCK_BEACON Intent; mock sightings are rejected while it is false.
   */
  boolean mockBeacons = false;
  /**
   * Holds the hex ids of mock beacons that are currently seen; reads and writes lock on the
   * service instance.
   */
  Set<String> mockBeaconSet = new HashSet<>();

  /** Binding is not supported, so return null here. */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Called when a client gives us an Intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.v(TAG, "onStartCommand() with startId: " + startId);
    // Stored before the Intent is handled, so a STOP Intent passes its own start id to stopSelf.
    lastStartId = startId;
    handleStartIntent(intent);
    // If the system has to kill us due to resources, we want to be restarted.
    return Service.START_STICKY;
  }

  public void onCreate() {
    super.onCreate();
    Log.v(TAG, "onCreate() called");

    lastStartId = 0;

    // Goes through an interface so tests can swap in their own sender with
    // setBroadcastManagerForTests.
    broadcastManager = new BroadcastManagerWrapper() {
      private LocalBroadcastManager instance =
          LocalBroadcastManager.getInstance(getBaseContext());

      @Override
      public boolean sendBroadcast(Intent intent) {
        return instance.sendBroadcast(intent);
      }
    };
  }

  /**
   * Handles Intent actions received from the client.
   * Intent actions currently supported:
   * - START
   * - SET_SCAN_PRIO
   * - MOCK_BEACON
   * - STOP
   */
  private void handleStartIntent(Intent intent) {
    Log.v(TAG, "handleStartIntent() with intent: " + intent);
    // START_STICKY restarts deliver a null Intent, so null must be allowed here instead of calling
    // getAction on it.
    if (intent != null) {
      String action = intent.getAction();
      Log.v(TAG, "Handling action " + action);
      if ("com.google.android.libraries.location.beacon.visitor.START".equals(action)) {
        handleStart(intent);
      } else if ("com.google.android.libraries.location.beacon.visitor.SET_SCAN_PRIO".equals(action)) {
        handleSetScanPrio(intent);
      } else if ("com.google.android.libraries.location.beacon.visitor.MOCK_BEACON".equals(action)) {
        Log.d(TAG, "Doing a MOCK_BEACON action");
        handleMockBeacon(intent);
      } else if ("com.google.android.libraries.location.beacon.visitor.STOP".equals(action)) {
        handleStop();
      } else {
        Log.d(TAG, "Intent is ignored as not recognized: [" + intent + "]");
      }
    } else {
      // A null Intent means the system restarted the service.
      Log.v(TAG, "Restarted by system after it is killed during GC.");
    }
  }

  /**
   * Handles an Intent with the START action.
   * Nothing will happen until a START Intent carrying Settings has been received.
   * @param intent the intent from the client.
   */
  private void handleStart(Intent intent) {
    if (intent.hasExtra("settings_extra")) {
      // Replaced on every START, but the scanner and server client already built keep the Settings
      // they were created with.
      settings = intent.getParcelableExtra("settings_extra");
      initializeDependencies();
      Log.v(TAG, "Received Settings extra and initialized.");

      if (intent.hasExtra("namespacedattachment_type_extra")) {
        List<BeaconAttachment.NamespacedType> types = intent.getParcelableArrayListExtra(
            "namespacedattachment_type_extra");
        // Clearing before adding makes the extra replace the earlier types rather than merge with
        // them; a START without this extra keeps the old types.
        namespacedTypes.clear();
        for (BeaconAttachment.NamespacedType type : types) {
          namespacedTypes.add(type);
        }
        Log.v(TAG, "Set NamespacedTypes to " + namespacedTypes);
      }

      if (intent.hasExtra("scan_priority_extra")) {
        // The scanner exists at this point because initializeDependencies ran above, so the null
        // check in handleSetScanPrio passes.
        handleSetScanPrio(intent);
      } else {
        Log.v(TAG, "Start intent said nothing about scan priority.");
      }

      if (intent.hasExtra("range_extra")) {
        // Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so the
        // string must match a Range constant exactly.
        range = BeaconRange.Range.valueOf(intent.getExtras().getString("range_extra"));
        Log.v(TAG, "Setting range to " + range);
      } else {
        Log.v(TAG, "Start intent said nothing about range");
      }

      if (intent.hasExtra("beacon_type_extra")) {
        List<String> beaconTypes = intent.getStringArrayListExtra("beacon_type_extra");
        Log.v(TAG, "Setting beacon types to " + beaconTypes);
        Set<BeaconScanner.BeaconType> types = new HashSet<>();
        for (String beaconTypeName : beaconTypes) {
          // Enum.valueOf throws IllegalArgumentException for an unknown name, so every listed name
          // must be an exact BeaconType constant.
          BeaconScanner.BeaconType type = BeaconScanner.BeaconType.valueOf(beaconTypeName);
          if (type != null) {
            types.add(type);
          }
        }
        scanner.setBeaconTypes(types);
      } else {
        Log.v(TAG, "Start intent said nothing about beacon types.");
      }

      // Scan only while there are attachment types to look for.
      if (!namespacedTypes.isEmpty()) {
        scanner.start();
      } else {
        scanner.stop();
      }
    } else {
      Log.wtf(TAG, "Start intent had no Settings. This is a programming error.");
      // Clients learn of the missing Settings through an ERROR broadcast with the INTERNAL code.
      broadcastManager.sendBroadcast(
          new Intent("com.google.android.libraries.location.beacon.visitor.ERROR")
              .putExtra("error_code_extra", ErrorCode.INTERNAL));
    }
  }

  /**
   * Handles an intent to change the priority of the scanner.
   * @param intent The intent with the right extra for the scan priority.
   */
  private void handleSetScanPrio(Intent intent) {
    Log.v(TAG, "Handling set scan prio intent");
    // A SET_SCAN_PRIO Intent that arrives before any START has no scanner to act on, so it is
    // logged and dropped.
    if (scanner == null) {
      Log.e(TAG, "handleSetScanPrio: no scanner.");
    } else {
      if (intent.hasExtra("scan_priority_extra")) {
        Bundle bundle = intent.getExtras();
        BeaconScanner.Priority p = BeaconScanner.Priority.valueOf(bundle.getString("scan_priority_extra"));
        scanner.setScanPriority(p);
      } else {
        Log.e(TAG, "Scan prio Intent was missing the priority setting.");
      }
    }
  }

  /**
   * When mock_beacon_enable_extra is present, it switches mock mode on or off. Otherwise
   * mock_beacon_id_extra reports a sighting, or with no range extra a loss. Turning it on also
   * runs handleStart with the same Intent, so that Intent must carry settings_extra.
   */
  void handleMockBeacon(final Intent intent) {
    Log.v(TAG, "Handling mock beacon intent");

    if (!intent.hasExtra("mock_beacon_enable_extra")) {
      if (!intent.hasExtra("mock_beacon_id_extra")) {
        Log.e(TAG, "handleMockBeacon: no extras");
      } else if (!mockBeacons) {
        Log.e(TAG, "Mock beacons not initialized - rejecting");
      } else {
        // Runs on the pool like real scanner callbacks, so mock events go through the same thread
        // path.
        executor.submit(new Runnable() {
            public void run() {
              BeaconId beaconId = intent.getParcelableExtra("mock_beacon_id_extra");
              String id = beaconId.getValueHexString();

              if (intent.hasExtra("mock_beacon_range_extra")) {
                BeaconRange r = (BeaconRange) intent.getParcelableExtra("mock_beacon_range_extra");
                // A fake signal strength that falls as distance grows: 12.5 m gives -40 - 12 =
                // -52.
                int rssi = -40 - (int) r.distanceMeters;   // Fake up something plausible
                BeaconScanResult result = new BeaconScanResult(beaconId, rssi, new byte[0], r, new byte[0]);
                boolean seen;
                synchronized (ProximityService.this) {
                  // Set.add returns false for an id already present, so the first report of an id
                  // is handled as found and each later one as an update.
                  seen = !mockBeaconSet.add(id);
                }
                if (seen) {
                  ProximityService.this.handleBeaconUpdate(result);
                } else {
                  ProximityService.this.handleBeaconFound(result);
                }
              } else {
                // A mock Intent without a range extra means the beacon is gone.
                boolean removed;
                synchronized (ProximityService.this) {
                  removed = mockBeaconSet.remove(id);
                }
                if (removed) {
                  // The lost event uses fixed values, -100 for signal strength and a 100 m range,
                  // since the Intent carries no range.
                  BeaconScanResult result = new BeaconScanResult(beaconId, -100, new byte[0], new BeaconRange(100.0), new byte[0]);
                  ProximityService.this.handleBeaconLost(result);
                } else {
                  Log.d(TAG, "mock beacon lost but not seen");
                }
              }
            }
          });
      }
    } else {
      // Turning mock mode off leaves mockBeaconSet as it is; later sighting Intents are rejected
      // until mock mode is turned on again.
      mockBeacons = intent.getBooleanExtra("mock_beacon_enable_extra", false);
      if (!mockBeacons)  {
        Log.d(TAG, "Stopping mock");
      } else {
        Log.d(TAG, "Starting mock");
        handleStart(intent);
        // handleStart already ran initializeDependencies, so this call builds only what is still
        // null.
        initializeDependencies();
        synchronized (this) {
          // A new set on each enable means earlier mock sightings are forgotten and the next
          // report of each id counts as found.
          mockBeaconSet = new HashSet<>();
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    // shutdown lets tasks already queued finish but makes the executor reject new ones.
    executor.shutdown();
    super.onDestroy();
  }

  private void handleStop() {
    Log.v(TAG, "STOP command - calling stopSelf(" + lastStartId + ")");
    // Clearing the types means a later START without a types extra stops the scanner instead of
    // starting it.
    namespacedTypes.clear();
    if (scanner != null) {
      scanner.stop();
    }
    stopSelf(lastStartId);
  }

  private void initializeDependencies() {
    if (settings != null) {
      // The null checks keep objects built earlier or injected by the test setters from being
      // replaced.
      if (scanner == null) {
        scanner = new BeaconScannerImpl(this, settings);
        scanner.setCallback(beaconCallback);
      }
      if (beaconServerClient == null) {
        beaconServerClient = DefaultBeaconServerClient.newBuilder(settings)
            .withHttpRetries(NUM_REQUEST_RETRIES)
            .build();
      }
    } else {
      // Logs at wtf level and builds nothing, so the scanner and server client stay null.
      Log.wtf(TAG, "Tried to set up the ProximityService's dependencies without " +
          "needed Settings  from the ProximityClient. NPEs may result!");
    }
  }

  /**
   * Handles onBeaconFound callback from BeaconScanner.
   */
  private void handleBeaconFound(BeaconScanResult scanResult) {
    Log.v(TAG, "Received onBeaconFound callback for [" + scanResult.id + "].");
    // Only found events are checked against the range filter; update and lost events are not.
    if (scanResult.range.isFurtherThan(range)) {
      Log.v(TAG, "Ignoring since reported range " + scanResult.range.getRange() +
          " is beyond filter's max range of " + range);
      return;
    }
    // Called on a pool thread, with a one-element list and the attachment types that are current
    // at this moment.
    List<BeaconAttachment> attachments = beaconServerClient.sightBeacons(
        ImmutableList.of(scanResult), namespacedTypes);

    BeaconEvent event = new BeaconEvent(scanResult.id, attachments, scanResult.range);
    // The event is broadcast only when the server returned at least one attachment of the
    // requested types.
    if (!matchesClientFilter(event)) {
      Log.v(TAG, "No attachments of types " + namespacedTypes
          + " found for beacon [" + scanResult.id + "]. "
          + "Not making broadcast, because not in chatty mode.");
      return;
    }
    Intent intent = new Intent("com.google.android.libraries.location.beacon.visitor.FOUND");
    intent.putExtra("beacon_event_extra", event);
    Log.v(TAG, "Broadcasting local found intent for beacon [" + scanResult.id + "] with ["
        + attachments.size() + "] attachments.");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles onBeaconUpdate callback from BeaconScanner.
   */
  private void handleBeaconUpdate(BeaconScanResult scanResult) {
    Log.v(TAG, "Received onBeaconUpdate callback for [" + scanResult.id + "].");
    // Updates look up attachments again, so each UPDATE broadcast carries the server's current
    // answer for this beacon.
    List<BeaconAttachment> attachments = beaconServerClient.sightBeacons(
        ImmutableList.of(scanResult), namespacedTypes);
    BeaconEvent event =
        new BeaconEvent(scanResult.id, attachments, scanResult.range);

    if (matchesClientFilter(event)) {
      Intent intent = new Intent("com.google.android.libraries.location.beacon.visitor.UPDATE");
      intent.putExtra("beacon_event_extra", event);
      Log.v(TAG, "sending update intent to broadcast manager");
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Handles onBeaconLost callback from BeaconScanner.
   */
  private void handleBeaconLost(BeaconScanResult scanResult) {
    Log.v(TAG, "Received onBeaconLost callback for [" + scanResult.id + "].");
    // Lost events are also looked up, and they are broadcast only when attachments come back.
    List<BeaconAttachment> attachments = beaconServerClient.sightBeacons(
        ImmutableList.of(scanResult), namespacedTypes);
    BeaconEvent event = new BeaconEvent(scanResult.id, attachments, scanResult.range);

    if (matchesClientFilter(event)) {
      Intent intent = new Intent("com.google.android.libraries.location.beacon.visitor.LOST");
      intent.putExtra("beacon_event_extra", event);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Scan errors skip the attachment filter and are always broadcast.
   */
  private void handleScanError(ErrorCode errorCode) {
    Intent intent = new Intent("com.google.android.libraries.location.beacon.visitor.ERROR");
    intent.putExtra("error_code_extra", errorCode);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The client filter only checks that at least one attachment came back.
   */
  private boolean matchesClientFilter(BeaconEvent beaconEvent) {
    return !beaconEvent.attachments.isEmpty();
  }

  /**
   * Wraps sending so tests can record broadcasts without a real LocalBroadcastManager.
   */
  interface BroadcastManagerWrapper {

    /**
     * See {@link android.support.v4.content.LocalBroadcastManager#sendBroadcast}.
     */
    boolean sendBroadcast(Intent intent);
  }

  /**
   * Each callback only queues work on the executor, so scanner callbacks return at once without
   * waiting for server calls.
   */
  private class ProximityBeaconCallback implements BeaconScanner.BeaconCallback {
    public void onBeaconFound(final BeaconScanResult result) {
      executor.submit(new Runnable() {
          public void run() {
            handleBeaconFound(result);
          }
        });
    }

    public void onBeaconUpdate(final BeaconScanResult result) {
      executor.submit(new Runnable() {
          public void run() {
            handleBeaconUpdate(result);
          }
        });
    }

    public void onBeaconLost(final BeaconScanResult result) {
      executor.submit(new Runnable() {
          public void run() {
            handleBeaconLost(result);
          }
        });
    }

    public void onScanError(final ErrorCode errorCode) {
      executor.submit(new Runnable() {
          public void run() {
            handleScanError(errorCode);
          }
        });
    }
  }

  ///////////////
  // For tests //
  ///////////////

  void setBeaconScannerForTests(BeaconScanner s) {
    // Also attaches the service callback, so results from the injected scanner reach the same
    // handlers.
    scanner = Preconditions.checkNotNull(s);
    scanner.setCallback(beaconCallback);
  }

  void setBeaconServerClientForTests(BeaconServerClient c) {
    beaconServerClient = Preconditions.checkNotNull(c);
  }

  void setBroadcastManagerForTests(BroadcastManagerWrapper b) {
    broadcastManager = Preconditions.checkNotNull(b);
  }

  void setExecutorForTests(ExecutorService executor) {
    // Lets tests supply their own executor for the work that the callbacks and mock Intents queue.
    this.executor = Preconditions.checkNotNull(executor);
  }
}
