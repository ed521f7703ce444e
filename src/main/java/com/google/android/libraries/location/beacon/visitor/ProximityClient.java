package com.google.android.libraries.location.beacon.visitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.libraries.location.beacon.shared.BeaconAttachment;
import com.google.android.libraries.location.beacon.shared.BeaconEvent;
import com.google.android.libraries.location.beacon.shared.BeaconScanner;
import com.google.android.libraries.location.beacon.shared.BeaconServerClient;
import com.google.android.libraries.location.beacon.shared.ConfigUtil;
import com.google.android.libraries.location.beacon.shared.ErrorCode;
import com.google.android.libraries.location.beacon.shared.Settings;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Set;

/**
 * This is a util class that interfaces with the Beacon APIs on the device. Client apps should create
 * an instance of this class and should call
 * {@link #requestProximityUpdates(ProximityFilter, BeaconScanner.Priority, ProximityCallback)} to
 * get notified of BLE beacons that match the supplied filter. Each instance of this class should
 * only be used with one callback. For example:
 * <pre>{@code
 *  ProximityClient client1 = ProximityClient.newBuilderFor(context).build();
 *  ProximityClient client2 = ProximityClient.newBuilderFor(context).build();
 *  client1.requestProximityUpdates(proximityFilter1, priority, callback1);
 *  client2.requestProximityUpdates(proximityFilter2, priority, callback2);
 * }</pre>
 *
 * <p>The client instance should call {@link #stop()} when updates should no longer be delivered.
 */
public class ProximityClient {
  /**
   * Log tag taken from the class name, so renaming the class changes the tag.
   */
  private static final String TAG = ProximityClient.class.getSimpleName();

  private BeaconEventReceiver beaconEventReceiver;
  private ProximityCallback callback;
  private final Context context;
  private final Settings settings;
  private final LocalBroadcastManager localBroadcastManager;

  private ProximityClient(Context context, Settings settings,
      LocalBroadcastManager localBroadcastManager) {
    this.context = context;
    this.settings = settings;
    this.localBroadcastManager = localBroadcastManager;
  }

  /**
   * Requests notifications via the callback for advertising Proximity Beacons as defined by the
   * {@link ProximityFilter}.
   *
   * <p>For example:
   * <pre>{@code
   *  ProximityFilter filter = ProximityFilter
   *      .newBuilder()
   *      .setNamespacedTypes(namespacedTypes)
   *      .setRange(range)
   *      .build();
   *  proximityClient.requestProximityUpdates(filter, priority, proximityCallback);
   * }</pre>
   *
   * This method is asynchronous, and the callback methods may be called before this method
   * returns.
   *
   * @param proximityFilter a {@link ProximityFilter} object. The
   * {@link ProximityFilter} must include at least one namespaced type, see
   * {@link ProximityFilter.Builder#setNamespacedTypes(java.util.Collection)}
   * @param priority A {@link com.google.android.libraries.location.beacon.shared.BeaconScanner.Priority}.
   * @param callback A {@link ProximityCallback} object to receive any notifications. It replaces
   * any callback supplied by an earlier call to this method.
   */
  public void requestProximityUpdates(
      ProximityFilter proximityFilter, BeaconScanner.Priority priority, ProximityCallback callback) {
    Preconditions.checkNotNull(proximityFilter);
    Preconditions.checkNotNull(priority);
    Preconditions.checkArgument(!proximityFilter.getNamespacedTypes().isEmpty(),
        "namespacedTypes must be supplied");

    // Copied into an ArrayList so the types can travel as a single intent extra. The filter
    // already returns an immutable copy, so later filter changes do not reach this request.
    ArrayList<BeaconAttachment.NamespacedType> namespacedTypes =
        new ArrayList<BeaconAttachment.NamespacedType>(proximityFilter.getNamespacedTypes());
    // Set before the receiver is registered and the service started, because events can arrive
    // before this method returns. A later call replaces the callback for this client.
    this.callback = Preconditions.checkNotNull(callback);
    // Only the first request registers a receiver; later requests reuse it.
    registerReceiver();
    Log.v(TAG, "requestProximityUpdates() with attachment types: ["
              + namespacedTypes
              + "] and callback: ["
              + callback
              + "]");

    Intent startIntent =
        new Intent(context, ProximityService.class)
            .setAction("com.google.android.libraries.location.beacon.visitor.START")
            .putExtra("settings_extra", settings)
            .putExtra("scan_priority_extra", priority.name())
            .putExtra("namespacedattachment_type_extra", namespacedTypes);

    // Range is optional. When it is null the extra is left out rather than sent as null.
    if (proximityFilter.getRange() != null) {
      Log.v(TAG, "Filtering range to " + proximityFilter.getRange().name());
      startIntent.putExtra("range_extra", proximityFilter.getRange().name());
    }

    ArrayList<String> beaconTypeNames = new ArrayList<String>();
    for (BeaconScanner.BeaconType beaconType : settings.getBeaconTypes()) {
      beaconTypeNames.add(beaconType.name());
    }

    // The beacon type list is only attached when Settings reports at least one type; otherwise the
    // extra is absent.
    if (!beaconTypeNames.isEmpty()) {
      startIntent.putStringArrayListExtra("beacon_type_extra", beaconTypeNames);
    }

    // Each request sends a fresh START to ProximityService, even when one is already running for
    // this client.
    context.startService(startIntent);
  }

  /**
   * Remove updates for the specified {@link ProximityCallback}.
   *
   * @param callback A {@link ProximityCallback} that is associated with an earlier call to
   * {@link #requestProximityUpdates(ProximityFilter, BeaconScanner.Priority, ProximityCallback)}
   */
  public void removeProximityUpdates(ProximityCallback callback) {
    Log.v(TAG, "Removing callback: [" + callback + "]");
    // Only the exact callback instance (compared by ==) registered last stops updates. Any other
    // instance, or null, is ignored.
    if ((this.callback != null) && (this.callback == callback)) {
      // The receiver is unregistered before STOP is sent, so this client delivers no more events
      // after this point.
      unregisterReceiver();
      Intent stopIntent = new Intent(context, ProximityService.class)
          .setAction("com.google.android.libraries.location.beacon.visitor.STOP");
      context.startService(stopIntent);
      // Cleared so the receiver's null check drops any event still in flight.
      this.callback = null;
    }
  }

  /**
   * An experimental method that allows to reset the scan priority of an existing request.
   */
  public void experimentalSetScanPriority(BeaconScanner.Priority priority) {
    // Does not change the filter or callback. A null priority throws NullPointerException from
    // name().
    Intent startIntent =
        new Intent(context, ProximityService.class)
            .setAction("com.google.android.libraries.location.beacon.visitor.SET_SCAN_PRIO")
            .putExtra("scan_priority_extra", priority.name());

    context.startService(startIntent);
  }

  /**
   * Stops the service and unregisters the event receiver. Any future callbacks need to
   * be requested via {@link #requestProximityUpdates(ProximityFilter, BeaconScanner.Priority,
   * ProximityCallback)}.
   */
  public void stop() {
    // Unlike removeProximityUpdates, this keeps the callback. It can be called repeatedly, because
    // unregistering with no receiver does nothing.
    unregisterReceiver();
    Intent stopIntent =
        new Intent(context, ProximityService.class)
            .setAction("com.google.android.libraries.location.beacon.visitor.STOP");
    context.startService(stopIntent);
  }

  private void registerReceiver() {
    // Guard keeps at most one registration per client, whatever the number of requests.
    if (beaconEventReceiver == null) {
      beaconEventReceiver = new BeaconEventReceiver();
      IntentFilter intentFilter =
          new IntentFilter("com.google.android.libraries.location.beacon.visitor.FOUND");
      intentFilter.addAction("com.google.android.libraries.location.beacon.visitor.UPDATE");
      intentFilter.addAction("com.google.android.libraries.location.beacon.visitor.LOST");
      intentFilter.addAction("com.google.android.libraries.location.beacon.visitor.ERROR");
      localBroadcastManager.registerReceiver(beaconEventReceiver, intentFilter);
    }
  }

  private void unregisterReceiver() {
    if (beaconEventReceiver != null) {
      localBroadcastManager.unregisterReceiver(beaconEventReceiver);
      // Nulled so the next request registers a new receiver.
      beaconEventReceiver = null;
    }
  }

  private class BeaconEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.v(TAG, "Received intent from Proximity Service: [" + intent + "]");
      // Events that arrive after removeProximityUpdates land here and are dropped.
      if (callback == null) {
        Log.w(TAG, "callback was null");
        return;
      }
      // Every action, ERROR included, must carry beacon_event_extra, or it is dropped before
      // dispatch.
      if (!intent.hasExtra("beacon_event_extra")) {
        Log.w(TAG, "intent had no beacon event");
        return;
      }
      String action = intent.getAction();
      BeaconEvent event =
          (BeaconEvent) intent.getParcelableExtra("beacon_event_extra");
      // An action matching none of these branches is silently ignored.
      if ("com.google.android.libraries.location.beacon.visitor.FOUND".equals(action)) {
        Log.v(TAG, "Calling found callback for id " + event.beaconId);
        callback.onBeaconFound(event);
      } else if ("com.google.android.libraries.location.beacon.visitor.UPDATE".equals(action)) {
        Log.v(TAG, "Calling update callback for id " + event.beaconId);
        callback.onBeaconUpdate(event);
      } else if ("com.google.android.libraries.location.beacon.visitor.LOST".equals(action)) {
        Log.v(TAG, "Calling lost callback for id " + event.beaconId);
        callback.onBeaconLost(event);
      } else if ("com.google.android.libraries.location.beacon.visitor.ERROR".equals(action)) {
        // Without error_code_extra the failure is reported as INTERNAL. When present, the value is
        // looked up by enum name.
        ErrorCode errorCode = ErrorCode.INTERNAL;
        if (intent.hasExtra("error_code_extra")) {
          errorCode =
              ErrorCode.valueOf(intent.getExtras().getString("error_code_extra"));
        }
        Log.v(TAG, "Calling error callback.");
        callback.onFailure(errorCode);
      }
    }
  }

  public static Builder newBuilderFor(Context context) {
    return new Builder(context);
  }

  /**
   * ProximityClient Builder.
   */
  public static class Builder {
    private final Context context;
    private final String packageName;
    private final String certFingerprint;
    private String apiKey;
    private BeaconServerClient.Environment env;
    private final boolean hasLocationPermission;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Boxed so that null means "not set". buildSettings then leaves the Settings default in place.
     */
    private Integer attachmentCacheCapacity;
    private Long attachmentCacheDefaultTtlMillis;
    private Long onLostSmoothingDelayMillis;
    private Boolean canUseNativeApi;
    private Integer callbackType;
    private Boolean bleAlwaysAvailable;
    private Boolean opportunisticScan;
    private Integer numberOfMatches;
    private Integer matchMode;
    private Set<BeaconScanner.BeaconType> beaconTypes;

    /**
     * Package name, certificate fingerprint, API key, environment and location permission are read
     * once here. Later changes to the app are not seen by this builder.
     */
    private Builder(Context context) {
      this.context = Preconditions.checkNotNull(context);
      this.packageName = context.getPackageName();
      this.certFingerprint = ConfigUtil.getCertFingerprint(context);
      this.apiKey = ConfigUtil.getApiKey(context);
      this.env = ConfigUtil.getEnvironment(context);
      this.hasLocationPermission = ConfigUtil.hasLocationPermission(context);

      this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public ProximityClient build() {
      // Each build takes a fresh Settings snapshot, so one builder can produce clients with
      // different settings.
      return new ProximityClient(context, buildSettings(), localBroadcastManager);
    }

    Settings buildSettings() {
      Settings settings = new Settings(packageName, certFingerprint, apiKey, env,
          hasLocationPermission);

      if (beaconTypes != null) {
        settings.withBeaconTypes(beaconTypes);
      }

      // Zero is accepted and disables attachment caching.
      if (attachmentCacheDefaultTtlMillis != null) {
        settings.withAttachmentCacheDefaultTtlMillis(attachmentCacheDefaultTtlMillis);
      }

      if (attachmentCacheCapacity != null) {
        settings.withAttachmentCacheCapacity(attachmentCacheCapacity);
      }

      if (onLostSmoothingDelayMillis != null) {
        settings.withOnLostSmoothingDelayMillis(onLostSmoothingDelayMillis);
      }

      if (canUseNativeApi != null) {
        settings.withCanUseNativeApi(canUseNativeApi);
      }

      if (callbackType != null) {
        settings.withCallbackType(callbackType);
      }

      if (bleAlwaysAvailable != null) {
        settings.withBleAlwaysAvailable(bleAlwaysAvailable);
      }

      if (opportunisticScan != null) {
        settings.withOpportunisticScan(opportunisticScan);
      }

      if (numberOfMatches != null) {
        settings.withNumberOfMatches(numberOfMatches);
      }

      if (matchMode != null) {
        settings.withMatchMode(matchMode);
      }

      return settings;
    }

    /**
     * Sets the default TTL in milliseconds for the attachment cache. Provided TTL must be
     * non-negative. If the TTL is zero, attachment caching will be disabled.
     */
    public Builder withAttachmentCacheDefaultTtlMillis(long cacheTtlMillis) {
      // Zero is allowed and turns caching off. Capacity must still be positive.
      Preconditions.checkArgument(cacheTtlMillis >= 0, "Attachment cache TTL must be non-negative");
      attachmentCacheDefaultTtlMillis = cacheTtlMillis;
      return this;
    }

    /**
     * Set the attachment cache capacity. Provided capacity must be positive. If you want to
     * disable caching, use withAttachmentCacheDefaultTtlMillis(0).
     */
    public Builder withAttachmentCacheCapacity(int capacity) {
      Preconditions.checkArgument(
          capacity > 0,
          "Attachment cache capacity must be positive. If you want to disable caching, set"
              + " withAttachmentCacheDefaultTtlMillis(0).");
      attachmentCacheCapacity = capacity;
      return this;
    }

    /**
     * Sets a delay in milliseconds to use when smoothing out whether a beacon has gone out of
     * range or is just momentarily not detected. Provided delay must be non-negative.
     */
    public Builder withOnLostSmoothingDelayMillis(long delayMillis) {
      Preconditions.checkArgument(
          delayMillis >= 0, "onLost smoothing delay must be non-negative");
      onLostSmoothingDelayMillis = delayMillis;
      return this;
    }

    /**
     * Sets whether the native API (when available) can be used.
     */
    public Builder withCanUseNativeApi(boolean canUseNativeApi) {
      this.canUseNativeApi = canUseNativeApi;
      return this;
    }

    /**
     * Set the desired Android ScanSettings.CALLBACK_TYPE to be used when possible. See
     * ScanSettings.Builder.
     */
    public Builder withCallbackType(int callbackType) {
      this.callbackType = callbackType;
      return this;
    }

    /**
     * Overrides whether Bluetooth LE is treated as always available.
     */
    public Builder withBleAlwaysAvailable(boolean bleAlwaysAvailable) {
      this.bleAlwaysAvailable = bleAlwaysAvailable;
      return this;
    }

    /**
     * Indicates whether the scanner should monitor beacons that are discovered via
     * opportunistic scan alone.
     */
    public Builder withOpportunisticScan(boolean opportunisticScan) {
      this.opportunisticScan = opportunisticScan;
      return this;
    }

    /**
     * Set the number of matches at which the Bluetooth hardware will report the advertising
     * packet. See ScanSettings.Builder.
     */
    public Builder withNumberOfMatches(int numberOfMatches) {
      this.numberOfMatches = numberOfMatches;
      return this;
    }

    /**
     * Set the Android Bluetooth LE ScanSettings.MATCH_MODE to be used for matching a scan packet.
     * See ScanSettings.Builder.
     */
    public Builder withMatchMode(int matchMode) {
      this.matchMode = matchMode;
      return this;
    }

    /**
     * Only beacons matching at least one of the beacon types specified will be scanned for.
     */
    public Builder withBeaconTypes(Iterable<BeaconScanner.BeaconType> beaconTypes) {
      Preconditions.checkArgument(beaconTypes.iterator().hasNext(),
          "must request at least one beacon type.");
      // Copied into a HashSet: duplicates collapse, and later changes to the argument do not reach
      // the builder. Only an empty iterable is rejected.
      this.beaconTypes = Sets.newHashSet(beaconTypes);
      return this;
    }

    /**
     * Package-private hook that replaces the shared LocalBroadcastManager instance.
     */
    Builder withLocalBroadcastManagerForTesting(LocalBroadcastManager localBroadcastManager) {
      this.localBroadcastManager = Preconditions.checkNotNull(localBroadcastManager);
      return this;
    }
  }
}
