/*
 * Reports app usage in two ways at once: as Analytics events through the EasyTracker library, and
 * as client log events that build up in an in-memory MobileClientLog. Screen lifecycle calls pass
 * through to EasyTracker and pick a client event type from the activity's class. A stop then asks
 * the BackgroundServiceProxy to schedule an upload, and a start asks it to cancel one. Every
 * client event goes through the synchronized logEvent(Event), which stamps it and appends it to
 * the shared log. getMobileClientLogsAndClear hands that log off and starts a new one.
 */
package com.google.android.apps.cultural.common;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.apps.cultural.activity.AssetFullscreenActivity;
import com.google.android.apps.cultural.activity.CardboardExhibitActivity;
import com.google.android.apps.cultural.activity.CardboardExhibitListActivity;
import com.google.android.apps.cultural.activity.ExhibitActivity;
import com.google.android.apps.cultural.activity.ExhibitInfoActivity;
import com.google.android.apps.cultural.activity.ExhibitListActivity;
import com.google.android.apps.cultural.activity.ImmersiveAssetInfoActivity;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.settings.SettingsActivity;
import com.google.protos.micro.cultural;

/**
 * A singleton wrapper around the EasyTracker for Analytics, which also collects client log
 * events into a MobileClientLog.
 *
 */
public class CulturalEasyTracker {

  private static final String ACTION_START_EXHIBIT = "startf-exhibit";
  private static final String ACTION_SHOW_ASSET = "show-asset";

  private static final String CATEGORY_PARTNER = "partner|";
  private static final String CATEGORY_EXHIBIT_PREFIX = "exhibit|";

  private static final String TAG = "CulturalEasyTracker";
  private static final boolean DEBUG = false;
  /**
   * A null Long is passed as the value argument of sendEvent, so these Analytics events carry no
   * numeric value.
   */
  private static final Long NO_VALUE = null;

  /** 
   * Offset that converts elapsed realtime into wall-clock time for event timestamps.
   */
  private final long timeCorrection;
  private static final String SEPARATOR = " - ";

  /**
   * Created eagerly when the class loads, so the default instance's timeCorrection is measured at
   * that moment.
   */
  private static CulturalEasyTracker instance = new CulturalEasyTracker();

  /**
   * Instantiates a new CulturalEasyTracker.
   */
  public CulturalEasyTracker() {
    // Computed once: if currentTimeMillis is 1,000,000 and elapsedRealtime is 400, the correction
    // is 999,600, and a later elapsedRealtime of 500 stamps an event at 1,000,100. Because
    // elapsedRealtime keeps counting in deep sleep and ignores clock changes, stamps stay ordered
    // even if the wall clock is changed.
    timeCorrection = System.currentTimeMillis() - SystemClock.elapsedRealtime();
  }

  public static CulturalEasyTracker getInstance() {
    return instance;
  }

  /**
   * Replaces the object that getInstance returns; events already collected by the previous
   * instance stay in that instance and are not carried over.
   */
  public static void setInstance(CulturalEasyTracker overrideInstance) {
    instance = overrideInstance;
  }

  public static void resetInstance() {
    // The new instance takes a fresh time correction and starts with no pending log.
    instance = new CulturalEasyTracker();
  }

  public void startExhibit(String exhibitId, String exhibitTitle) {
    Tracker easyTracker = EasyTracker.getTracker();
    // The label joins ID and title with the separator, for example "e1 - Art" for exhibit "e1"
    // titled "Art".
    easyTracker.sendEvent(CATEGORY_PARTNER, ACTION_START_EXHIBIT,
        exhibitId + SEPARATOR + exhibitTitle, NO_VALUE);
    
    // The client log event records only the exhibit ID; the title goes to Analytics alone, and
    // logEvent adds the timestamp.
    cultural.logs.Event clearCutEvent = new cultural.logs.Event();
    clearCutEvent.setExhibitId(exhibitId);
    clearCutEvent.setEventType(23);

    logEvent(clearCutEvent);
  }

  public void showAsset(AssetData assetData, String exhibitTitle, String assetTitle, int cellNum) {
    Tracker easyTracker = EasyTracker.getTracker();
    // With exhibit "e1" titled "Art" and asset "a7" titled "Iris", the category is "exhibit|e1 -
    // Art" and the label is "a7 - Iris".
    String category = CATEGORY_EXHIBIT_PREFIX
        + assetData.getResourceKey().getExhibitId()
        + SEPARATOR
        + exhibitTitle;

    String label = assetData.getResourceKey().getAssetId()
        + SEPARATOR
        + assetTitle;

    easyTracker.sendEvent(category, ACTION_SHOW_ASSET, label, NO_VALUE);

    // The client log gets the IDs and the cell number from the resource key, not the titles.
    logEvent(21, assetData.getResourceKey().getExhibitId(),
        assetData.getResourceKey().getAssetId(), cellNum);
  }

  public void activityStop(Activity activity, BackgroundServiceProxy backgroundServiceProxy) {
    activityStop(activity, null, null, null, backgroundServiceProxy);
  }

  public void activityStop(Activity activity, String exhibitId, String assetId,
      Integer cellNumber, BackgroundServiceProxy backgroundServiceProxy) {
    EasyTracker easyTracker = EasyTracker.getInstance();

    easyTracker.activityStop(activity);

    // Activities not listed here still reach EasyTracker and the upload scheduling, but add no
    // client event.
    if (activity instanceof ExhibitListActivity) {
      logEvent(5);
    } else if (activity instanceof ExhibitActivity) {
      logEvent(3, exhibitId);
    } else if (activity instanceof SettingsActivity) {
      logEvent(9);
    } else if (activity instanceof AssetFullscreenActivity) {
      logEvent(80, exhibitId, assetId, cellNumber);
    } else if (activity instanceof ExhibitInfoActivity) {
      logEvent(78, exhibitId);
    } else if (activity instanceof ImmersiveAssetInfoActivity) {
      logEvent(95, exhibitId, assetId, cellNumber);
    }

    // With a null proxy nothing is scheduled, and the events stay in memory until a later stop or
    // until getMobileClientLogsAndClear is called.
    if (backgroundServiceProxy != null) {
      // Schedule an upload of the collected event log.
      backgroundServiceProxy.sendLogs();
    }
  }

  public void activityStart(Activity activity, BackgroundServiceProxy backgroundService) {
    activityStart(activity, null, null, null, backgroundService);
  }

  public void activityStart(Activity activity, String exhibitId,
      BackgroundServiceProxy backgroundService) {
    activityStart(activity, exhibitId, null, null, backgroundService);
  }

  public void activityStart(Activity activity, String exhibitId, String assetId, Integer cellNumber,
      BackgroundServiceProxy backgroundServiceProxy) {
    EasyTracker easyTracker = EasyTracker.getInstance();

    easyTracker.activityStart(activity);

    // The Cardboard list and exhibit screens log the same event types as the regular list and
    // exhibit screens when they start.
    if ((activity instanceof ExhibitListActivity)
        || (activity instanceof CardboardExhibitListActivity)) {
      logEvent(4);
    } else if ((activity instanceof ExhibitActivity)
        || (activity instanceof CardboardExhibitActivity)) {
      logEvent(2, exhibitId);
    } else if (activity instanceof SettingsActivity) {
      logEvent(8);
    } else if (activity instanceof AssetFullscreenActivity) {
      logEvent(79, exhibitId, assetId, cellNumber);
    } else if (activity instanceof ExhibitInfoActivity) {
      logEvent(77, exhibitId);
    } else if (activity instanceof ImmersiveAssetInfoActivity) {
      logEvent(94, exhibitId, assetId, cellNumber);
    }

    if (backgroundServiceProxy != null) {
      // Cancel any pending upload of the event log.
      backgroundServiceProxy.cancelSendLogs();
    }
  }

  /**
   * Hands the context to the EasyTracker singleton that the activity start and stop calls also
   * use.
   */
  public void init(Context context) {
    EasyTracker easyTracker = EasyTracker.getInstance();
    easyTracker.setContext(context);
  }

  /**
   * Goes to Analytics only; nothing is added to the client log.
   */
  public void sendEvent(String category, String action, String label, long value) {
    Tracker easyTracker = EasyTracker.getTracker();
    easyTracker.sendEvent(category, action, label, value);
  }

  //////////////////////////////////////
  // Client event logging
  //////////////////////////////////////

  private cultural.logs.MobileClientLog mobileClientLog;

  public synchronized void logEvent(int eventType) {
    logEvent(new cultural.logs.Event().setEventType(eventType));
  }

  /**
   * Unpacks the exhibit and asset IDs from the key; a null key throws here.
   */
  public void logEvent(int eventType, ResourceKey resourceKey, int cellNumber) {
    logEvent(eventType, resourceKey.getExhibitId(), resourceKey.getAssetId(), cellNumber);
  }

  public void logEvent(int eventType, String exhibitId, String assetId, int cellNumber) {
    logEvent(new cultural.logs.Event()
      .setEventType(eventType)
      .setExhibitId(exhibitId)
      .setAssetId(assetId)
      .setCellNum(cellNumber));
  }

  /**
   * A timeout is recorded as a latency event with both the latency and the factor set to 0.
   */
  public void sendLatencyTimeout(int eventType) {
    sendLatency(eventType, 0, 0);
  }

  /**
   * The cast keeps only the low 32 bits, so an elapsed time above Integer.MAX_VALUE milliseconds
   * wraps around.
   */
  public void sendLatency(int eventType, long timeElapsedMs, int numCells) {
    logEvent(new cultural.logs.Event().setEventType(eventType)
        .setLatency((int) timeElapsedMs)
        .setLatencyFactor(numCells));
  }

  public void logEvent(int eventType, String exhibitId) {
    logEvent(new cultural.logs.Event().setEventType(eventType).setExhibitId(exhibitId));
  }

  /**
   * Stamps the event at the moment it is logged, not when it was built. Synchronizing means
   * concurrent callers cannot create two logs or lose an append.
   */
  public synchronized void logEvent(cultural.logs.Event event) {
    event.setTimestampMs(SystemClock.elapsedRealtime() + timeCorrection);

    // The log is created on the first event after construction or after a clear.
    if (mobileClientLog == null) {
      mobileClientLog = new cultural.logs.MobileClientLog();
    }

    mobileClientLog.addEvent(event);
  }

  /** 
   * Fetch the current log structure.  After this, a blank log structure is established.
   *
   * @return the mobile log that has been accumulating.
   */
  public synchronized cultural.logs.MobileClientLog getMobileClientLogsAndClear() {
    // Returns null if no event has been logged since the last clear, so callers must handle null.
    cultural.logs.MobileClientLog oldMobileClientLog = mobileClientLog;
    mobileClientLog = null;
    return oldMobileClientLog;
  }
}
