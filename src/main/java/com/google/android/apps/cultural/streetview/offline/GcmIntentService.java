/*
 * Handles messages delivered through Google Cloud Messaging and turns server takedown notices into
 * invalidation of locally stored panoramas and thumbnails. onHandleIntent sorts each intent by
 * message type. A too-many-messages send error invalidates everything. A "gcm" message carries a
 * serialized ServerTakedown under KEY_PAYLOAD, which is parsed and passed to InternalApi. That
 * call invalidates all entries, those matching an existence filter, or those in an explicit id
 * list. When offline Street View is enabled, a chain of futures then revalidates in batches. The
 * wake lock taken by the receiver is released in a finally block for every intent.
 */
package com.google.android.apps.cultural.streetview.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalCrypto;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.android.apps.cultural.content.sourcer.NetworkRequestQueue;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.network.AndroidAuthTokenState;
import com.google.android.apps.cultural.network.AndroidConnectivityState;
import com.google.android.apps.cultural.network.AndroidHttpHandler;
import com.google.android.apps.cultural.network.AndroidMobileHeadersFactory;
import com.google.android.apps.cultural.network.NetworkController;
import com.google.android.apps.cultural.network.ResourceRequestBatcher;
import com.google.android.apps.cultural.network.SpdyHttpHandler;
import com.google.android.apps.cultural.util.ClockUtil;
import com.google.android.apps.cultural.util.CulturalExecutors;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This service is triggered by {@link GcmBroadcastReceiver}, and handles google cloud messaging
 * tasks, e.g. takedown from server side.
 */
public class GcmIntentService extends IntentService {

  // Used by the Gcm server to indicate an error
  static final String ERROR_TOO_MANY_MESSAGES = "TooManyMessages";

  // The content of the notification is encapsulated here
  static final String KEY_PAYLOAD = "panos";

  // Key for the error code extra
  static final String MESSAGE_KEY_ERROR = "error";

  /**
   * IntentService uses this name for its worker thread, and TAG reuses it with the "ci." prefix
   * for log filtering.
   */
  private static final String SERVICE_NAME = "GcmIntentService";
  private static final String TAG = "ci." + SERVICE_NAME;
  private static final boolean DEBUG = true;

  /**
   * Every database change goes through this field. It is built in onCreate or supplied through the
   * constructor that takes an InternalApi.
   */
  private InternalApi internalApi;

  public GcmIntentService() {
    super(SERVICE_NAME);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    CulturalApplication culturalApp = CulturalApplication.get(this);
    CulturalCrypto culturalCrypto = culturalApp.getCrypto();
    // The crypto enabled flag is passed in, so the helper knows whether the database it opens is
    // encrypted.
    StreetViewSQLiteOpenHelper helper = new StreetViewSQLiteOpenHelper(this,
        culturalCrypto.isEnabled());
    DBHelper dbHelper = new DBHelper(helper);
    // Stays null when offline Street View is disabled. processTakedown checks the same flag before
    // calling any revalidation method, so the null is never reached through this service.
    Revalidator revalidator = null;
    if (CulturalFunctionality.isOfflineStreetViewEnabled()) {
      AndroidPreferences androidPreferences = AndroidPreferences.get(this);
      NetworkRequestQueue requestQueue = new NetworkRequestQueue();
      NetworkSourcer networkSourcer = new NetworkSourcer(
          requestQueue, culturalApp.getProviderExecutor(),
          Prioritized.Priority.BACKGROUND);
      // The request queue given to networkSourcer is also handed to a batcher built over a fresh
      // network stack.
      createRequestBatcher(requestQueue, androidPreferences);
      revalidator = new Revalidator(dbHelper, networkSourcer);
    }
    // No log callback is passed here. InternalClient checks logCallback for null before each use.
    internalApi = new InternalClient(dbHelper, revalidator, /* logCallback */ null);
  }

  /**
   * Throws a RuntimeException if the configured base URL is malformed, which makes onCreate fail.
   * A protocol type of 1 selects the SPDY handler and any other value selects the Android HTTP
   * handler. The same networkExecutor is shared by the controller and the returned batcher.
   */
  protected ResourceRequestBatcher createRequestBatcher(
      NetworkRequestQueue requestQueue, AndroidPreferences androidPreferences) {
    URL url = null;
    try {
      url = new URL(androidPreferences.getNetworkBaseUrl());
    } catch (MalformedURLException e) {
      throw new RuntimeException("URL cannot be parsed", e);
    }

    ListeningScheduledExecutorService networkExecutor =
        CulturalExecutors.createNetworkThreadPoolExecutor(
            androidPreferences.getNetworkResourcePoolSize());

    NetworkController networkController =
        new NetworkController(
            url,
            CulturalExecutors.createNetworkSchedulerExecutor(),
            networkExecutor,
            androidPreferences,
            CulturalApplication.get(this).getAccount(),
            ClockUtil.getSystemRealtimeSource(),
            new AndroidAuthTokenState.Supplier(this),
            new AndroidConnectivityState.Supplier(this),
            (androidPreferences.getProtocolType() == 1)
                ? new SpdyHttpHandler.Supplier()
                : new AndroidHttpHandler.Supplier(),
            new AndroidMobileHeadersFactory(this, androidPreferences,
                CulturalApplication.get(this)));

    return ResourceRequestBatcher.create(networkExecutor, networkController, requestQueue,
        androidPreferences);
  }

  /**
   * checkNotNull rejects a null api with a NullPointerException. If the system later calls
   * onCreate, that method assigns a new InternalClient over the one passed here.
   */
  public GcmIntentService(InternalApi internalApi) {
    super(SERVICE_NAME);
    Preconditions.checkNotNull(internalApi);
    this.internalApi = internalApi;
  }

  /**
   * Parse and processing failures are logged and not rethrown. A missing payload is also only
   * logged.
   */
  private void processGcmIntent(Intent gcmIntent) {
    Bundle extras = gcmIntent.getExtras();
    StringBuilder extrasDebug = new StringBuilder();
    if (extras != null) {
      for (String key : extras.keySet()) {
        // Puts a separator only between entries, so extras {a=1, b=2} are logged as "a = 1, b =
        // 2".
        if (extrasDebug.length() > 0) {
          extrasDebug.append(", ");
        }
        extrasDebug.append(key + " = " + extras.get(key));
      }
    }
    Log.i(TAG, "GCM Intent: " + gcmIntent);
    Log.i(TAG, "GCM Extras: " + extrasDebug.toString());
    // getByteArrayExtra returns null when the key is absent or holds a value that is not a byte
    // array, and both cases go to the error branch.
    byte[] serializedServerTakedown = gcmIntent.getByteArrayExtra(KEY_PAYLOAD);
    if (serializedServerTakedown != null) {
      cultural.mobile.streetview.ServerTakedown serverTakedown =
          new cultural.mobile.streetview.ServerTakedown();
      try {
        serverTakedown.mergeFrom(serializedServerTakedown);
        processTakedown(serverTakedown);
      } catch (InvalidProtocolBufferMicroException e) {
        Log.e(TAG, "Failed to parse payload proto from GCM intent");
      } catch (IOException e) {
        Log.e(TAG, "Error handling takedown message", e);
      }
    } else {
      Log.e(
          TAG,
          "Received GCM intent with no payload in extras:" + gcmIntent);
    }
  }

  /**
   * Expect CPU in wake-locked state.
   */
  private void processTakedown(cultural.mobile.streetview.ServerTakedown takedown)
      throws IOException {
    // A nonzero must-revalidate-all count wins over any filter or id list in the same message, and
    // all entries are invalidated.
    if (takedown.getMustRevalidateAllCount() > 0) {
      internalApi.handleServerSyncLost();
    } else {
      // When a pano id filter is present, the explicit pano id list is ignored.
      if (takedown.hasPanoIdFilter()) {
        cultural.mobile.streetview.ExistenceFilterRleMsg proto = takedown.getPanoIdFilter();
        ExistenceFilter filter;
        // With size and hash count present, the bitmap is decoded as run-length compressed bytes
        // using the proto's parameters. Otherwise fromDiskFormatBytes gets only the bitmap bytes.
        if (proto.hasSize() && proto.hasNumHashes()) {
          filter = ExistenceFilter.fromCompressedBytes(
              proto.getSize(),
              proto.getExpectedItems(),
              proto.getNumHashes(),
              proto.getBitmapRle().toByteArray());
        } else {
          filter = ExistenceFilter.fromDiskFormatBytes(proto.getBitmapRle().toByteArray());
        }
        internalApi.handlePanoramaTakedown(filter);
      } else {
        // An empty id list from the proto yields an empty list, which is still passed on.
        List<String> invalidPanoIds = new ArrayList<String>();
        for (String panoId : takedown.getPanoIdList()) {
          invalidPanoIds.add(panoId);
        }
        internalApi.handlePanoramaTakedown(invalidPanoIds);
      }
    }

    // Without offline Street View the client has no revalidator, so only invalidation applies.
    if (!CulturalFunctionality.isOfflineStreetViewEnabled()) {
      return;
    }
    // Refresh the invalidated panos / thumbs, batch by batch until none are left.
    internalApi.beginRevalidation();
    // beginRevalidation runs once. Then onSuccess re-registers this same callback on a new
    // revalidateBatch future until a batch reports 0. A failure logs the error and ends the chain.
    Futures.addCallback(internalApi.revalidateBatch(), new FutureCallback<Integer>() {
      @Override
      public void onFailure(Throwable thrown) {
        Log.e(TAG, "Error on revalidateBatch", thrown);
      }

      @Override
      public void onSuccess(Integer result) {
        Log.e(TAG, "revalidateBatch:" + result);
        if (result != 0) {
          Futures.addCallback(internalApi.revalidateBatch(), this);
        }
      }
    });
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The null or empty extras check comes first, so later branches can read extras without a null
    // check.
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you receive in the
    // onHandleIntent() method.
    String messageType = gcm.getMessageType(intent);

    // The finally block releases the wake lock whether the intent is ignored, handled, or ends in
    // a rethrown exception.
    try {
      if (extras == null || extras.isEmpty()) {
        Log.w(TAG, "Got an unexpected empty GCM message: " + intent);
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        String errorMsg = extras.getString(MESSAGE_KEY_ERROR);
        // The comparison ignores case, and any other send error is dropped without action.
        if (ERROR_TOO_MANY_MESSAGES.equalsIgnoreCase(errorMsg)) {
          internalApi.handleServerSyncLost();
        }
      } else if ("deleted_messages".equals(messageType)) {
        // Deleted-messages notifications are ignored.
      } else if ("gcm".equals(messageType)) {
        // The exception is rethrown wrapped in a RuntimeException after logging, and the finally
        // block still runs first.
        try {
          processGcmIntent(intent);
        } catch (Exception e) {
          Log.e(TAG, "Error iprocessGcmIntent", e);
          throw new RuntimeException(e);
        }
      } else {
        Log.w(TAG, "Got an unexpected GCM message type: " + intent);
      }
    } finally {
      // Release the wake lock provided by the WakefulBroadcastReceiver.
      GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
  }
}
