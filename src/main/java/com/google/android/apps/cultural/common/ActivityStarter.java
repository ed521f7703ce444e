package com.google.android.apps.cultural.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.common.collect.Maps;

import java.lang.ref.WeakReference;
import java.util.Map;

/** Component to launch an intent for an activity and get the result */
public class ActivityStarter {
  public static final int ABOUT_REQUEST_CODE = 1006;
  public static final int AUTH_LOCATION_CODE = 1001;
  public static final int AUTH_REQUEST_CODE = 1000;
  private static final boolean DEBUG = false;
  public static final int NO_REQUEST_CODE = -1;
  public static final int PLAY_SERVICES_RESOLUTION_REQUEST_CODE = 1004;
  public static final int REQUEST_CODE_AUTH_REQUEST = 1005;
  public static final int SETTINGS_REQUEST_CODE = 1002;
  public static final int START_OVERVIEW_MAP_REQUEST_CODE = 1003;

  private static final String TAG = "ci." + ActivityStarter.class.getSimpleName();
  /**
   * Keyed by request code with at most one pending callback per code, so a second launch with the
   * same code replaces the first callback. A plain HashMap is enough because every access is
   * checked to be on the main thread.
   */
  private final Map<Integer, Callback> callbackMap = Maps.newHashMap();
  /**
   * Held weakly so that an activity destroyed without unregister can still be garbage collected.
   */
  private WeakReference<Activity> weakRefActivity;

  public interface Callback {
    void onResult(int resultCode, Intent data);
  }

  /** Register the given activity as the one used to launch intents. */
  public void register(Activity activity) {
    ExtraPreconditions.checkMainThread();
    Log.i(TAG, "#register: " + activity.getLocalClassName());
    weakRefActivity = new WeakReference<>(activity);
  }

  /** Unregister the currently registered activity. */
  public void unregister(Activity activity) {
    ExtraPreconditions.checkMainThread();
    Log.i(TAG, "#unregister: " + activity.getLocalClassName());
    // Clears whatever activity is registered. The argument is only logged and is never compared
    // with it.
    if (weakRefActivity != null) {
      weakRefActivity.clear();
      weakRefActivity = null;
    }
  }

  /** Launch an activity for result and call callback when the result arrives. */
  public void launchIntent(int requestCode, Intent intent, Callback callback) {
    ExtraPreconditions.checkMainThread();
    // Stored before the launch and kept even when no live activity is registered. In that case
    // nothing starts and the callback waits for a result with this code.
    callbackMap.put(requestCode, callback);
    if (weakRefActivity != null && weakRefActivity.get() != null && !weakRefActivity.isEnqueued()) {
      Activity activity = weakRefActivity.get();
      if (activity != null) {
        activity.startActivityForResult(intent, requestCode);
      }
    }
  }

  /** Launch an intentSender for result and call callback when the result arrives. */
  public void launchIntent(int requestCode, IntentSender intentSender, Callback callback)
      throws IntentSender.SendIntentException {
    ExtraPreconditions.checkMainThread();
    callbackMap.put(requestCode, callback);
    if (weakRefActivity != null && weakRefActivity.get() != null && !weakRefActivity.isEnqueued()) {
      Activity activity = weakRefActivity.get();
      if (activity != null) {
        activity.startIntentSenderForResult(intentSender, requestCode, null, /*flagsMask=*/ 0,
            /*flagsValues=*/ 0, /*extraFlags=*/ 0);
      }
    }
  }

  /**
   * Process the onActivityResult from an activity if a callback is stored for its request code.
   *
   * @param requestCode From activity.onActivityResult
   * @param resultCode From activity.onActivityResult
   * @param data From activity.onActivityResult
   * @return true if this request was handled, false otherwise
   */
  public boolean processResult(int requestCode, int resultCode, Intent data) {
    ExtraPreconditions.checkMainThread();
    final boolean handled;
    if (callbackMap.containsKey(requestCode)) {
      // Removed before it runs, so each callback fires at most once and a repeated result for the
      // same code returns false.
      callbackMap.remove(requestCode).onResult(resultCode, data);
      handled = true;
    } else {
      handled = false;
    }
    return handled;
  }
}
