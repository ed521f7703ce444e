package com.google.android.apps.cultural.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.common.base.Preconditions;

import java.util.UUID;

/** Wraps the interface to Android Shared Preferences to track Cultural App preference settings. */
public class AndroidPreferences extends CorePreferences {
  private static final String ACCOUNT_NAME = "account-name";
  private static final String CARDBOARD_ENABLED_KEY = "cardboard-enabled";
  private static final String CARDBOARD_INFO_URL_KEY = "cardboard-info-url";
  private static final String CARDBOARD_SHOW_MY_EXHIBIT_KEY = "cardboard-show-my-exhibit";
  private static final boolean DEBUG = false;
  /** Default GCM registration retry interval in milliseconds - 10 minutes. */
  private static final long DEFAULT_GCM_REG_RETRY_INTERVAL_MILLIS = 10 * 60 * 1000;

  public static final int DEFAULT_STREETVIEW_MAX_FOV = 127;
  public static final int DEFAULT_STREETVIEW_MIN_FOV = 10;
  private static final String DIRECTIONS_INTENT_PREFIX = "directions-intent-prefix";
  public static final String ENCRYPTION_ALG  = "encryption-alg";
  public static final String ENCRYPTION_FALLBACK_ALG = "encryption-fallback-alg";
  public static final String ENCRYPTION_KEY_LENGTH = "encryption-key-length";
  private static final String ENCRYPTION_SECRET = "encryption-key";
  /** Setting for GCM registration retry interval */
  private static final String GCM_REGISTER_RETRY_INTERVAL_MILLIS = "gcm-reg_retry_millis";
  public static final String MY_EXHIBITS_ENABLED = "my-exhibits-enabled";
  /** Name of the shared preferences file. Note: storing in private preferences. */
  public static final String PREFERENCE_NAME = "cultural";
  public static final String PRESELECT_CORP_GOOGLE_ACCOUNT = "preselect_corp_google_account";
  /** Setting for (id, name) pairs used to obtain a property name for a given source. */
  private static final String PROPERTY_SOURCE_RESOLVER = "property-source-resolver";
  private static final String SILENT_FEEDBACK_ENABLED = "silent-feedback-enabled";
  private static final String STATIC_STREETVIEW_MAX_AGE_SECONDS = "sv-static-max-age-s";
  private static final String STATIC_STREETVIEW_MAX_FOV = "sv-max-fov";
  private static final String STATIC_STREETVIEW_MIN_FOV = "sv-min-fov";
  protected static final String TAG = "ci." + AndroidPreferences.class.getSimpleName();

  static {
    // Defaults are registered with CorePreferences once, when the class loads. Keys with no
    // default here (account name, My Exhibits, encryption secret) are read with an explicit
    // default instead.
    addDefaultString(ENCRYPTION_ALG, "AES/ECB/PKCS5Padding");
    addDefaultString(ENCRYPTION_FALLBACK_ALG, "AES");
    addDefaultString(PROPERTY_SOURCE_RESOLVER, "wikipedia|Wikipedia");
    addDefaultString(DIRECTIONS_INTENT_PREFIX, "http://maps.google.com/maps?f=d&daddr=");
    addDefaultString(CARDBOARD_INFO_URL_KEY, "http://g.co/cardboard");

    addDefaultInt(ENCRYPTION_KEY_LENGTH, 256);
    // 7200 seconds is two hours.
    addDefaultInt(STATIC_STREETVIEW_MAX_AGE_SECONDS, 7200);
    // The default field-of-view range is 10 to 127. Min and max are stored under separate keys and
    // can be overridden independently.
    addDefaultInt(STATIC_STREETVIEW_MIN_FOV, DEFAULT_STREETVIEW_MIN_FOV);
    addDefaultInt(STATIC_STREETVIEW_MAX_FOV, DEFAULT_STREETVIEW_MAX_FOV);

    addDefaultBoolean(PRESELECT_CORP_GOOGLE_ACCOUNT, true);
    addDefaultBoolean(SILENT_FEEDBACK_ENABLED, true);
    // 10 * 60 * 1000 = 600000 ms. It is stored as a long, so it must be read back as a long.
    addDefaultLong(GCM_REGISTER_RETRY_INTERVAL_MILLIS, DEFAULT_GCM_REG_RETRY_INTERVAL_MILLIS);
    addDefaultBoolean(CARDBOARD_ENABLED_KEY, true);
    addDefaultBoolean(CARDBOARD_SHOW_MY_EXHIBIT_KEY, false);
  }

  private final SharedPreferences sharedPreferences;

  public AndroidPreferences(SharedPreferences sharedPreferences) {
    this.sharedPreferences = sharedPreferences;
  }

  /** Check to see if this preference has been fully initialized for the first time. */
  public boolean isIntialized() {
    ExtraPreconditions.checkMainThread();
    // A non-null install id is the only marker of completed initialization.
    return getInstallId() != null;
  }

  /** Record that this install has completed its initialization. */
  public void initialized() {
    ExtraPreconditions.checkMainThread();
    // A fresh random UUID is generated on every call, so each call yields a different install id.
    setInstallId(UUID.randomUUID().toString());
  }

  /** Create the appropriate AndroidPrefs preference oracle for the given android Context. */
  public static AndroidPreferences get(Context context) {
    // The file is private to this app. Each call builds a new wrapper, but Android returns the
    // same SharedPreferences instance for a given name within a process, so wrappers see each
    // other's writes.
    return new AndroidPreferences(context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE));
  }

  /** Access the Shared Preference interface for updates and changes. */
  public void registerOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener preferencesListener) {
    // SharedPreferences holds listeners only weakly, so the caller must keep its own strong
    // reference or the listener may stop firing.
    sharedPreferences.registerOnSharedPreferenceChangeListener(preferencesListener);
  }

  public void unregisterOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener preferencesListener) {
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferencesListener);
  }

  /**
   * Gets the name of the account used for authorization.
   *
   * @return the account name or null if none is set.
   */
  public String getAccountName() {
    return getStringFromPlatform(ACCOUNT_NAME, null);
  }

  /** Sets the name of the account used for authorization. */
  public void setAccountName(String accountName) {
    Preconditions.checkNotNull(accountName);
    // apply() updates memory at once and writes to disk asynchronously.
    sharedPreferences.edit().putString(ACCOUNT_NAME, accountName).apply();
  }

  /** Resets the account name preference. */
  public void resetAccountName() {
    // The My Exhibits opt-in is cleared along with the account, so it reads as false until it is
    // set again.
    sharedPreferences.edit().remove(ACCOUNT_NAME).remove(MY_EXHIBITS_ENABLED).apply();
  }

  public boolean getMyExhibitsEnabled() {
    // Both the build-level switch and the stored opt-in must be true. The stored value is not read
    // when the switch is off.
    return CulturalFunctionality.isMyExhibitEnabled()
        && getBooleanFromPlatform(MY_EXHIBITS_ENABLED, false);
  }

  public void setMyExhibitsEnabled(boolean myExhibitsEnabled) {
    sharedPreferences.edit().putBoolean(MY_EXHIBITS_ENABLED, myExhibitsEnabled).apply();
  }

  public boolean getCardboardMyExhibitsShowing() {
    return getBooleanFromPlatform(CARDBOARD_SHOW_MY_EXHIBIT_KEY);
  }

  public String getCardboardInfoUrl() {
    return getStringFromPlatform(CARDBOARD_INFO_URL_KEY);
  }

  /**
   * These overloads write under any key with no null check. The stored type must match the getter
   * used later: SharedPreferences throws ClassCastException when, for example, getInt reads a key
   * written as a string.
   */
  void setGserviceValue(String key, boolean value) {
    sharedPreferences.edit().putBoolean(key, value).apply();
  }

  /**
   * Sets the value of the given GService parameter.
   *
   * @param key the name of the GService parameter.
   * @param value the value of the GService parameter.
   */
  @SuppressWarnings("UnusedDeclaration")
  public void setGserviceValue(String key, String value) {
    sharedPreferences.edit().putString(key, value).apply();
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setGserviceValue(String key, int value) {
    sharedPreferences.edit().putInt(key, value).apply();
  }

  public void setGserviceValue(String key, long value) {
    sharedPreferences.edit().putLong(key, value).apply();
  }

  public boolean getPreselectCorpGoogleAccountEnabled() {
    return getBooleanFromPlatform(PRESELECT_CORP_GOOGLE_ACCOUNT);
  }

  public int getStaticStreetViewMaxAgeSeconds() {
    return getIntFromPlatform(STATIC_STREETVIEW_MAX_AGE_SECONDS);
  }

  public int getStaticStreetViewMinFov() {
    return getIntFromPlatform(STATIC_STREETVIEW_MIN_FOV);
  }

  public int getStaticStreetViewMaxFov() {
    return getIntFromPlatform(STATIC_STREETVIEW_MAX_FOV);
  }

  public String getDirectionsIntentPrefix() {
    return getStringFromPlatform(DIRECTIONS_INTENT_PREFIX);
  }

  public String getEncryptionAlg() {
    return getStringFromPlatform(ENCRYPTION_ALG);
  }

  public boolean isCardboardEnabled() {
    // Cardboard also requires API 16 (Jelly Bean) or later, in addition to both switches.
    return CulturalFunctionality.isCardboardEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
        && getBooleanFromPlatform(CARDBOARD_ENABLED_KEY);
  }

  public String getEncryptionFallbackAlg() {
    return getStringFromPlatform(ENCRYPTION_FALLBACK_ALG);
  }

  public int getEncryptionKeyLength() {
    return getIntFromPlatform(ENCRYPTION_KEY_LENGTH);
  }

  public String getPropertySourceResolver() {
    return getStringFromPlatform(PROPERTY_SOURCE_RESOLVER);
  }

  /** @return The key used for encryption; will be null if none has been set yet. */
  public String getEncryptionSecretKey() {
    // An explicit null default is used here instead of a registered one, so callers can tell that
    // no key has been set yet.
    return getStringFromPlatform(ENCRYPTION_SECRET, null);
  }

  /** Set the encryption secret used for future sessions. */
  public void setEncryptionSecretKey(String encryptionKey) {
    putStringToPlatform(ENCRYPTION_SECRET, encryptionKey);
  }

  public boolean isSilentFeedbackEnabled() {
    return getBooleanFromPlatform(SILENT_FEEDBACK_ENABLED);
  }

  /** @return The retry interval for requesting a GCM registration. */
  public long getGcmRegistrationRetryIntervalMillis() {
    return getLongFromPlatform(GCM_REGISTER_RETRY_INTERVAL_MILLIS);
  }

  @Override
  protected int getIntFromPlatform(String key, int defaultValue) {
    Preconditions.checkNotNull(key);
    return sharedPreferences.getInt(key, defaultValue);
  }

  @Override
  protected void putIntToPlatform(String key, int value) {
    Preconditions.checkNotNull(key);
    sharedPreferences.edit().putInt(key, value).apply();
  }

  @Override
  protected String getStringFromPlatform(String key, String defaultValue) {
    Preconditions.checkNotNull(key);
    return sharedPreferences.getString(key, defaultValue);
  }

  @Override
  protected void putStringToPlatform(String key, String value) {
    Preconditions.checkNotNull(key);
    // Null values are rejected, because passing null to putString would remove the key instead of
    // storing a value.
    Preconditions.checkNotNull(value);
    sharedPreferences.edit().putString(key, value).apply();
  }

  @Override
  protected long getLongFromPlatform(String key, long defaultValue) {
    Preconditions.checkNotNull(key);
    return sharedPreferences.getLong(key, defaultValue);
  }

  @Override
  protected void putLongToPlatform(String key, long value) {
    Preconditions.checkNotNull(key);
    sharedPreferences.edit().putLong(key, value).apply();
  }

  @Override
  protected boolean getBooleanFromPlatform(String key, boolean defaultValue) {
    Preconditions.checkNotNull(key);
    return sharedPreferences.getBoolean(key, defaultValue);
  }

  @Override
  protected void putBooleanToPlatform(String key, boolean value) {
    Preconditions.checkNotNull(key);
    sharedPreferences.edit().putBoolean(key, value).apply();
  }
}
