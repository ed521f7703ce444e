package com.google.android.apps.cultural.common;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.apps.cultural.concurrent.HandlerExecutor;
import com.google.android.apps.cultural.content.CulturalSQLiteOpenHelper;
import com.google.android.apps.cultural.util.CulturalExecutors;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.GcmRegistrationManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

/**
 * The main application for the Cultural Institute app. All services that are shared across
 * activities should be injected or constructed into this base application.
 */
public class CulturalApplication extends Application {

  private static final String TAG = "ci.CulturalApplication";

  // GCM sender id used for registration.
  private static final String DUMMY_GCM_SENDER = "YOUR_GCM_SENDER_ID";
  private static final String STREETVIEW_PROPERTY_PREFIX = "sv";
  private static final String LOCAL_PREFERENCE_NAME = "local";

  private ListeningScheduledExecutorService backgroundExecutor;
  private ListeningScheduledExecutorService providerExecutor;
  private ListeningScheduledExecutorService audioExecutor;
  private ListeningScheduledExecutorService cryptoExecutor;
  private ListeningExecutorService bleExecutor;
  private HandlerExecutor mainExecutor;
  private CulturalAccount account;
  private AndroidPreferences androidPreferences;
  private SharedPreferences localPreferences;
  private CulturalCrypto crypto;

  private ActivityStarter activityStarter;
  private Bundle networkStateBundle;
  private CulturalGServices gservices;

  public static CulturalApplication get(Context context) {
    // Throws ClassCastException unless the application context is this class.
    return (CulturalApplication) context.getApplicationContext();
  }

  @Override
  public void onCreate() {
    CulturalEasyTracker.getInstance().init(this);

    // Preferences come first because the provider executor, gservices and the account are all
    // built from them.
    androidPreferences = AndroidPreferences.get(this);
    localPreferences = getSharedPreferences(LOCAL_PREFERENCE_NAME, MODE_PRIVATE);

    backgroundExecutor = CulturalExecutors.createBackgroundUiExecutor();
    providerExecutor = CulturalExecutors.createProviderExecutor(androidPreferences);
    audioExecutor = CulturalExecutors.createAudioExecutor();
    bleExecutor = CulturalExecutors.createBleExecutor();
    mainExecutor = new HandlerExecutor();
    cryptoExecutor = CulturalExecutors.createCryptoExecutor();

    AccountManager accountManager = AccountManager.get(this);

    gservices = new CulturalGServices(getContentResolver(),
        androidPreferences, backgroundExecutor);

    // The flag is written before refresh runs. Later launches skip this first-run refresh however
    // it ends.
    if (!androidPreferences.isIntialized()) {
      androidPreferences.initialized();

      // Fetch the initial values on first run.
      gservices.refresh();
    }

    account = new CulturalAccount(this, accountManager, androidPreferences, backgroundExecutor,
        mainExecutor);

    // With no stored key, the cache is cleared before CulturalCrypto.create runs. Both calls use
    // the same isExternalStorageEnabled result.
    if (AndroidPreferences.get(this).getEncryptionSecretKey() == null) {
      Log.i(TAG, "Encryption key does not exist, clearing cache");
      CulturalSQLiteOpenHelper.clearAllCachedData(
          new CulturalSQLiteOpenHelper(this, isExternalStorageEnabled()));
    }
    crypto = CulturalCrypto.create(androidPreferences, isExternalStorageEnabled());

    activityStarter = new ActivityStarter();

    // Register for offline Street View GCM messages only when the feature is enabled.
    if (CulturalFunctionality.isOfflineStreetViewEnabled()) {
      gcmRegistrationManager = new GcmRegistrationManager(this, DUMMY_GCM_SENDER,
          STREETVIEW_PROPERTY_PREFIX, providerExecutor, GoogleCloudMessaging.getInstance(this),
          localPreferences);
    } else {
      // Left null when the feature is off, so getGcmRegistrationManager callers must check for
      // null.
      gcmRegistrationManager = null;
    }
  }

  /**
   * Returns the crypto helper.
   */
  public CulturalCrypto getCrypto() {
    return crypto;
  }

  /**
   * Returns true if the primary external storage is not removable.
   */
  public boolean isExternalStorageEnabled() {
    // True when the primary external storage cannot be removed.
    return !Environment.isExternalStorageRemovable();
  }

  /**
   * Use to start activities, especially when handling a result from a previous request.
   */
  public ActivityStarter getActivityStarter() {
    // Null before onCreate. CulturalAccount checks for null before launching.
    return activityStarter;
  }

  /**
   * Use to retrieve your logged in account information. This can only be called from the UI thread.
   */
  public CulturalAccount getAccount() {
    // Throws off the main thread. The backgroundExecutor check fails when called before onCreate
    // has set up the executors.
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(backgroundExecutor);
    return account;
  }

  /**
   * Use to retrieve your activity specific preferences.
   */
  public AndroidPreferences getAndroidPreferences() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(backgroundExecutor);
    return androidPreferences;
  }

  /**
   * Use to retrieve accessors for gservices.
   */
  public CulturalGServices getGservices() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(backgroundExecutor);
    return gservices;
  }

  /**
   * Use this to obtain the UI background executor.
   */
  public ListeningScheduledExecutorService getUiBackgroundExecutorService() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(backgroundExecutor);
    return backgroundExecutor;
  }

  /**
   * Use this to obtain the provider background executor, kept separate from the UI background
   * executor.
   */
  public ListeningScheduledExecutorService getProviderExecutor() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(providerExecutor);
    return providerExecutor;
  }

  /**
   * Use this to obtain the crypto background handler. It is used exclusively for crypto events, to
   * ensure that if a crypto task blocks, it doesn't block others.
   */
  public ListeningScheduledExecutorService getCryptoExecutor() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(cryptoExecutor);
    return cryptoExecutor;
  }

  /**
   * Use this to obtain the audio background handler. It is used exclusively for audio tasks.
   */
  public ListeningScheduledExecutorService getAudioExecutor() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(audioExecutor);
    return audioExecutor;
  }

  /**
   * Use this to obtain the ble background handler. It is used exclusively for ble tasks.
   */
  public ListeningExecutorService getBleExecutor() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(bleExecutor);
    return bleExecutor;
  }

  /**
   * Use this to obtain the default main handler. Used for posting a runnable on the main thread.
   */
  public HandlerExecutor getMainExecutor_2() {
    // Has no main-thread check, so any thread may use it to post work back to the main thread.
    return mainExecutor;
  }

  /**
   * Set the network state when the application is paused.
   */
  public void setNetworkStateBundle(Bundle networkState) {
    ExtraPreconditions.checkMainThread();
    this.networkStateBundle = networkState;
  }

  /**
   * Retrieves the network state and clears it.
   */
  public Bundle getAndClearNetworkStateBundle() {
    ExtraPreconditions.checkMainThread();
    // One-shot: a second call returns null until the state is set again.
    Bundle ret = networkStateBundle;
    networkStateBundle = null;
    return ret;
  }

  private GcmRegistrationManager gcmRegistrationManager;

  public GcmRegistrationManager getGcmRegistrationManager() {
    // Null when offline Street View is disabled, and before onCreate.
    return gcmRegistrationManager;
  }
}
