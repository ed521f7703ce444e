/*
 * Typed preference accessors over an abstract key-value store: each public getter maps a fixed
 * string key to a get*FromPlatform call, and each setter maps it to a put*ToPlatform call, which
 * subclasses implement against real storage. Default values live in four static maps, one per
 * value type, filled once by the static initializer through the addDefault* helpers, which reject
 * a key already present. The one-argument get*FromPlatform overloads look up that map and hand the
 * default to the subclass, so a stored value wins and the map only covers unset keys. The maps are
 * shared by every instance and subclass, and their key sets are exposed so callers can enumerate
 * the known keys per type.
 */
package com.google.android.apps.cultural.common;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Generic interface describing all the core module specific preferences.
 */
public abstract class CorePreferences {
  /**
   * Defaults keyed by preference name. These are declared before the static block so they already
   * exist when it fills them. A key with no entry here makes the matching one-argument int, long
   * or boolean getter throw on unboxing.
   */
  static final Map<String, Integer> DEFAULT_INTS = Maps.newHashMap();
  static final Map<String, String> DEFAULT_STRINGS = Maps.newHashMap();
  static final Map<String, Long> DEFAULT_LONGS = Maps.newHashMap();
  static final Map<String, Boolean> DEFAULT_BOOLEANS = Maps.newHashMap();

  private static final String EXHIBIT_LIST_REQUEST_SIZE = "exhibit-list-request-size";
  private static final String EXHIBIT_LIST_ORDER_SIZE = "exhibit-list-order-size";
  private static final String NETWORK_CONNECT_TIMEOUT = "net-timeout-connect";
  private static final String NETWORK_INITIAL_BACKOFF_MILLIS = "net-initial-backoff";
  private static final String NETWORK_MAX_BACKOFF_MILLIS = "net-max-backoff";
  private static final String NETWORK_IDLE_TIMEOUT = "net-timeout-idle";
  private static final String NETWORK_READ_TIMEOUT = "net-timeout-read";
  private static final String NETWORK_RESOURCE_POOL_SIZE = "net-pool-size";
  private static final String NETWORK_RETRY_ATTEMPTS = "net-retry-attempts";
  /**
   * This is public, unlike the other keys, so code outside the class can refer to the batch-size
   * entry by name.
   */
  public static final String NETWORK_RESOURCE_BATCH_SIZE = "net-resource-batch-size";
  private static final String OBSOLETE_VERSION_CODE = "obsolete-version-codess";
  private static final String OBSOLETE_VERSION_CODE_SERVER = "obsolete-version-code-server";
  private static final String EXHIBIT_EXPIRATION_TIME_HOURS = "exhibit-expiration-time";
  private static final String INSTALL_ID = "install-id";
  private static final String BASE_POLICY_URL = "base-policy-url";
  private static final String TUTORIAL_ENABLED = "tutorial-enabled";

  // URL used for server requests.
  private static final String NETWORK_BASE_URL = "net-base-url";

  /**
   * Reused by both the single base URL default and the selectable-server list default, so out of
   * the box the active server matches the only listed one.
   */
  private static final String SERVER_PROD =
      "https://www.google.com/culturalinstitute/consumer/api/mobile";

  // List of selectable servers, each given as NAME|URL.
  private static final String NETWORK_BASE_URLS = "net-base-urls";

  private static final String PROTOCOL_TYPE = "protocol-type";

  private static final String ENABLE_SIGN_IN = "enable-sign-in";
  private static final String ENABLE_MICROSCOPE = "enable-microscope";
  private static final String ENABLE_EXHIBIT_RESOURCE_DOWNLOAD_OPTIMIZATION =
      "enable-exhibit-resource-download-optimization";
  private static final String ENABLE_CUSTOM_UI_FRIENDLY_SCHEDULING =
      "enable-custom-ui-friendly-scheduling";
  private static final String ENABLE_CURRENT_EXHIBIT_DOWNLOAD =
      "enable-current-exhibit-download";

  /**
   * Maximum number of exhibit attributes to fetch with each page of a list API request.
   */
  public int getExhibitListRequestSize() {
    // Goes through the one-argument overload, so with nothing stored this yields 10 from
    // DEFAULT_INTS.
    return getIntFromPlatform(EXHIBIT_LIST_REQUEST_SIZE);
  }

  /**
   * Maximum number of exhibit attributes to fetch with each page of a list API request.
   */
  public void setExhibitListRequestSize(int requestSize) {
    putIntToPlatform(EXHIBIT_LIST_REQUEST_SIZE, requestSize);
  }

  /**
   * Minimum number of exhibits we should query when ordering a list.
   */
  public int getExhibitListOrderSize() {
    return getIntFromPlatform(EXHIBIT_LIST_ORDER_SIZE);
  }

  /**
   * Minimum number of exhibits we should query when ordering a list.
   */
  public void setExhibitListOrderSize(int minimumOrderSize) {
    putIntToPlatform(EXHIBIT_LIST_ORDER_SIZE, minimumOrderSize);
  }

  /**
   * Minimum idle time to consider exhibit being expired and removed.
   * Returned in hours.
   */
  public long getExhibitExpirationTimeInHours() {
    // With nothing stored this yields the long default of 720.
    return getLongFromPlatform(EXHIBIT_EXPIRATION_TIME_HOURS);
  }

  /**
   * Minimum idle time, in hours, to consider exhibit being expired.
   */
  public void setExhibitExpirationTimeInHours(long hours) {
    putLongToPlatform(EXHIBIT_EXPIRATION_TIME_HOURS, hours);
  }

  public String getInstallId() {
    // INSTALL_ID has no entry in DEFAULT_STRINGS, so this returns null until setInstallId has
    // stored a value.
    return getStringFromPlatform(INSTALL_ID, null);
  }

  public String getPolicyUrl(String language) {
    // The stored or default template is used as a format string with the language filling its %s.
    // For example, "fr" with the default template produces the terms page with hl=fr. A stored
    // template without %s simply ignores the language.
    return String.format(getStringFromPlatform(BASE_POLICY_URL),
        language);
  }

  public void setInstallId(String installId) {
    putStringToPlatform(INSTALL_ID, installId);
  }

  public String getNetworkBaseUrl() {
    return getStringFromPlatform(NETWORK_BASE_URL);
  }

  public void setNetworkBaseUrl(String baseUrl) {
    putStringToPlatform(NETWORK_BASE_URL, baseUrl);
  }

  public String getNetworkBaseUrls() {
    // Holds NAME|URL entries. The default is one entry, "PROD|" followed by the production URL.
    return getStringFromPlatform(NETWORK_BASE_URLS);
  }

  public int getNetworkConnectTimeout() {
    return getIntFromPlatform(NETWORK_CONNECT_TIMEOUT);
  }

  public static int getNetworkConnectTimeoutDefault() {
    // Reads the built-in default directly (10000), ignoring any stored override, and needs no
    // instance. It throws on unboxing if the key was never registered.
    return DEFAULT_INTS.get(NETWORK_CONNECT_TIMEOUT);
  }

  public int getObsoleteVersionCode() {
    return getIntFromPlatform(OBSOLETE_VERSION_CODE);
  }

  public int getObsoleteVersionCodeServer() {
    return getIntFromPlatform(OBSOLETE_VERSION_CODE_SERVER);
  }

  public void setObsoleteVersionCodeServer(int versionCode) {
    putIntToPlatform(OBSOLETE_VERSION_CODE_SERVER, versionCode);
  }

  public void setNetworkConnectTimeout(int timeOutInMillis) {
    putIntToPlatform(NETWORK_CONNECT_TIMEOUT, timeOutInMillis);
  }

  public int getNetworkIdleTimeout() {
    return getIntFromPlatform(NETWORK_IDLE_TIMEOUT);
  }

  public static int getNetworkIdleTimeoutDefault() {
    return DEFAULT_INTS.get(NETWORK_IDLE_TIMEOUT);
  }

  public void setNetworkIdleTimeout(int timeOutInMillis) {
    putIntToPlatform(NETWORK_IDLE_TIMEOUT, timeOutInMillis);
  }

  public int getNetworkInitialBackoff() {
    return getIntFromPlatform(NETWORK_INITIAL_BACKOFF_MILLIS);
  }

  public void setNetworkInitialBackoff(int backoffMillis) {
    putIntToPlatform(NETWORK_INITIAL_BACKOFF_MILLIS, backoffMillis);
  }

  public int getNetworkMaxBackoff() {
    return getIntFromPlatform(NETWORK_MAX_BACKOFF_MILLIS);
  }

  public void setNetworkMaxBackoff(int backoffMillis) {
    putIntToPlatform(NETWORK_MAX_BACKOFF_MILLIS, backoffMillis);
  }

  public int getNetworkReadTimeout() {
    return getIntFromPlatform(NETWORK_READ_TIMEOUT);
  }

  public static int getNetworkReadTimeoutDefault() {
    return DEFAULT_INTS.get(NETWORK_READ_TIMEOUT);
  }

  public void setNetworkReadTimeout(int timeOutInMillis) {
    putIntToPlatform(NETWORK_READ_TIMEOUT, timeOutInMillis);
  }

  public int getNetworkResourceBatchSize() {
    return getIntFromPlatform(NETWORK_RESOURCE_BATCH_SIZE);
  }

  public static int getNetworkResourceBatchSizeDefault() {
    return DEFAULT_INTS.get(NETWORK_RESOURCE_BATCH_SIZE);
  }

  public void setNetworkResourceBatchSize(int batchSize) {
    putIntToPlatform(NETWORK_RESOURCE_BATCH_SIZE, batchSize);
  }

  public int getNetworkResourcePoolSize() {
    return getIntFromPlatform(NETWORK_RESOURCE_POOL_SIZE);
  }

  public void setNetworkResourcePoolSize(int batchSize) {
    putIntToPlatform(NETWORK_RESOURCE_POOL_SIZE, batchSize);
  }

  public int getNetworkRetryCount() {
    return getIntFromPlatform(NETWORK_RETRY_ATTEMPTS);
  }

  public void setNetworkRetryCount(int retryCount) {
    putIntToPlatform(NETWORK_RETRY_ATTEMPTS, retryCount);
  }

  public int getProtocolType() {
    // Defaults to 1 when nothing is stored.
    return getIntFromPlatform(PROTOCOL_TYPE);
  }

  public boolean isSignInEnabled() {
    return getBooleanFromPlatform(ENABLE_SIGN_IN);
  }

  public void enableSignIn() {
    // This only ever writes true. Until it is called, reads fall back to the default of false.
    putBooleanToPlatform(ENABLE_SIGN_IN, true);
  }

  public boolean isMicroscopeEnabled() {
    return getBooleanFromPlatform(ENABLE_MICROSCOPE);
  }

  public void setMicroscopeEnabled(boolean enableMicroscope) {
    putBooleanToPlatform(ENABLE_MICROSCOPE, enableMicroscope);
  }

  public boolean isExhibitResourceDownloadOptimizationEnabled() {
    return getBooleanFromPlatform(ENABLE_EXHIBIT_RESOURCE_DOWNLOAD_OPTIMIZATION);
  }

  public void setExhibitResourceDownloadOptimizationEnabled(boolean enabled) {
    putBooleanToPlatform(ENABLE_EXHIBIT_RESOURCE_DOWNLOAD_OPTIMIZATION, enabled);
  }

  public boolean isCustomUiFriendlySchedulingEnabled() {
    return getBooleanFromPlatform(ENABLE_CUSTOM_UI_FRIENDLY_SCHEDULING);
  }

  public void setCustomUiFriendlySchedulingEnabled(boolean enabled) {
    putBooleanToPlatform(ENABLE_CUSTOM_UI_FRIENDLY_SCHEDULING, enabled);
  }

  public boolean isCurrentExhibitDownloadEnabled() {
    return getBooleanFromPlatform(ENABLE_CURRENT_EXHIBIT_DOWNLOAD);
  }

  public void setCurrentExhibitDownloadEnabled(boolean enabled) {
    putBooleanToPlatform(ENABLE_CURRENT_EXHIBIT_DOWNLOAD, enabled);
  }

  /**
   * Retrieves integer value for the passed in key from the platform.
   */
  protected abstract int getIntFromPlatform(String key, int defaultValue);


  protected int getIntFromPlatform(String key) {
    // If the key has no int default, DEFAULT_INTS.get returns null and unboxing it throws
    // NullPointerException before the subclass is consulted, even when a value is stored.
    return getIntFromPlatform(key, DEFAULT_INTS.get(key));
  }

  /**
   * Retrieves a String for the passed in key from the platform or returns defaultValue if no
   * value is stored for the passed in key.
   */
  protected abstract String getStringFromPlatform(String key, String defaultValue);

  protected String getStringFromPlatform(String key) {
    // Strings are not unboxed, so a key without a default passes null as the fallback instead of
    // throwing.
    return getStringFromPlatform(key, DEFAULT_STRINGS.get(key));
  }

  protected abstract long getLongFromPlatform(String key, long defaultValue);

  protected long getLongFromPlatform(String key) {
    // As with ints, a missing long default throws on unboxing here.
    return getLongFromPlatform(key, DEFAULT_LONGS.get(key));
  }

  protected abstract boolean getBooleanFromPlatform(String key, boolean defaultValue);

  protected boolean getBooleanFromPlatform(String key) {
    // As with ints, a missing boolean default throws on unboxing here.
    return getBooleanFromPlatform(key, DEFAULT_BOOLEANS.get(key));
  }

  /**
   * Set an Integer in the Preference.
   */
  protected abstract void putIntToPlatform(String key, int value);


  /**
   * Set a String in the Preferences.
   */
  protected abstract void putStringToPlatform(String key, String value);

  /**
   * Set a long in the Preferences.
   */
  protected abstract void putLongToPlatform(String key, long value);

  /**
   * Set a boolean in the Preferences.
   */
  protected abstract void putBooleanToPlatform(String key, boolean value);

  /**
   * Flag to enable or disable tutorials.
   */
  public boolean getTutorialEnabled() {
    // TUTORIAL_ENABLED has no entry in DEFAULT_BOOLEANS, so the one-argument overload would throw.
    // The explicit true makes tutorials on until a value is stored.
    return getBooleanFromPlatform(TUTORIAL_ENABLED, true);
  }

  public void setTutorialEnabled(boolean tutorialEnabled) {
    putBooleanToPlatform(TUTORIAL_ENABLED, tutorialEnabled);
  }

  /**
   * Adds a default String value to the internal hashtable.
   */
  protected static void addDefaultString(String key, String value) throws DuplicateKeyException {
    // Check-then-put makes a second registration of the same key fail instead of silently
    // replacing the first default. Each method checks only its own map, so one key name may still
    // appear once in each of the four maps.
    if (DEFAULT_STRINGS.containsKey(key)) {
      throw new DuplicateKeyException(key);
    }
    DEFAULT_STRINGS.put(key, value);
  }

  /**
   * Adds a default int value to the internal hashtable.
   */
  protected static void addDefaultInt(String key, int value) throws DuplicateKeyException {
    // Same duplicate rule as for strings, applied to the int map only.
    if (DEFAULT_INTS.containsKey(key)) {
      throw new DuplicateKeyException(key);
    }
    DEFAULT_INTS.put(key, value);
  }

  /**
   * Adds a default long value to the internal hashtable.
   */
  protected static void addDefaultLong(String key, long value) throws DuplicateKeyException {
    if (DEFAULT_LONGS.containsKey(key)) {
      throw new DuplicateKeyException(key);
    }
    DEFAULT_LONGS.put(key, value);
  }

  /**
   * Adds a default boolean value to the internal hashtable.
   */
  protected static void addDefaultBoolean(String key, boolean value) throws DuplicateKeyException {
    if (DEFAULT_BOOLEANS.containsKey(key)) {
      throw new DuplicateKeyException(key);
    }
    DEFAULT_BOOLEANS.put(key, value);
  }

  static {
    // Runs once at class initialization. A duplicate key here throws DuplicateKeyException, which
    // fails initialization of the whole class, so every key must be registered exactly once per
    // type.
    addDefaultInt(EXHIBIT_LIST_REQUEST_SIZE, 10);
    addDefaultInt(EXHIBIT_LIST_ORDER_SIZE, 20);
    // Timeouts and backoffs are in milliseconds, matching the setter parameter names.
    addDefaultInt(NETWORK_CONNECT_TIMEOUT, 10000);       // 10 seconds
    addDefaultInt(NETWORK_IDLE_TIMEOUT, 10000);          // 10 seconds
    addDefaultInt(NETWORK_INITIAL_BACKOFF_MILLIS, 1000); // 1 second
    addDefaultInt(NETWORK_MAX_BACKOFF_MILLIS, 10000);    // 10 seconds
    addDefaultInt(NETWORK_READ_TIMEOUT, 8000);           // 8 seconds
    addDefaultInt(NETWORK_RESOURCE_BATCH_SIZE, 5);
    addDefaultInt(NETWORK_RESOURCE_POOL_SIZE, 5);
    addDefaultInt(NETWORK_RETRY_ATTEMPTS, 2);
    // Both version-code thresholds start at 0 until a value is stored.
    addDefaultInt(OBSOLETE_VERSION_CODE, 0);
    addDefaultInt(OBSOLETE_VERSION_CODE_SERVER, 0);
    // The %s in this template is what getPolicyUrl fills with the language code.
    addDefaultString(BASE_POLICY_URL, "https://www.google.com/opengallery/mobileterms?hl=%s");
    addDefaultString(NETWORK_BASE_URL, SERVER_PROD);
    // This builds the one NAME|URL entry from the same production constant as the line above.
    addDefaultString(NETWORK_BASE_URLS, "PROD|" + SERVER_PROD);
    addDefaultLong(EXHIBIT_EXPIRATION_TIME_HOURS, 360 * 2);      // 720 hours (30 days).
    addDefaultInt(PROTOCOL_TYPE, 1);
    addDefaultBoolean(ENABLE_SIGN_IN, false);
    addDefaultBoolean(ENABLE_MICROSCOPE, true);
    addDefaultBoolean(ENABLE_EXHIBIT_RESOURCE_DOWNLOAD_OPTIMIZATION, true);
    addDefaultBoolean(ENABLE_CUSTOM_UI_FRIENDLY_SCHEDULING, true);
    addDefaultBoolean(ENABLE_CURRENT_EXHIBIT_DOWNLOAD, false);
  }

  /**
   * Exception when trying to add a default value for a key that already exists in the hashtable.
   */
  public static class DuplicateKeyException extends RuntimeException {
    /**
     * The constructor is package-private, so only code in this package creates the exception. The
     * duplicated key name becomes the message.
     */
    DuplicateKeyException(String keyName) {
      super(keyName);
    }
  }

  public static Set<String> getIntKeys() {
    // Returns the HashMap's live key view rather than a copy. Removing a key through it also drops
    // that default, after which the one-argument getter for that key throws.
    return DEFAULT_INTS.keySet();
  }

  public static Set<String> getStringKeys() {
    // Same live view as the int keys, but string defaults tolerate removal because a missing
    // default becomes null rather than an exception.
    return DEFAULT_STRINGS.keySet();
  }

  public static Set<String> getLongKeys() {
    return DEFAULT_LONGS.keySet();
  }

  public static Set<String> getBooleanKeys() {
    return DEFAULT_BOOLEANS.keySet();
  }
}
