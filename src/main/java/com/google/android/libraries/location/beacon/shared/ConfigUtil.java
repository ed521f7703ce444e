/*
 * Reads app configuration through the PackageManager: whether a location permission is granted, a
 * SHA-1 fingerprint of the app's signing certificate, and two manifest meta-data strings (API key
 * and environment name) fetched by the shared private get helper. A missing API key or signature
 * becomes an unchecked exception, while a missing environment falls back to SANDBOX. All methods
 * are static and need only a Context.
 */
package com.google.android.libraries.location.beacon.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.repackaged.com.google.common.base.Throwables;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Utility class with static methods for inspecting configuration information.
 */
public class ConfigUtil {
  private static final String TAG = ConfigUtil.class.getSimpleName();

  /**
   * Manifest meta-data key for the API key; getApiKey has no default for it.
   */
  private static final String API_KEY_METADATA_NAME = "com.google.location.beacon.API_KEY";

  /**
   * Manifest meta-data key for the environment name, which getEnvironment reads without regard to
   * case.
   */
  private static final String ENV_METADATA_NAME = "com.google.location.beacon.ENV";

  /** {@link MessageDigest} for SHA1. */
  private static final MessageDigest SHA1_DIGEST;

  static {
    // The digest is obtained once at class load, so a missing SHA1 provider surfaces as an
    // unchecked error the first time the class is used, and no method here can run.
    try {
      SHA1_DIGEST = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Programming error: SHA1_DIGEST failed initialization.", e);
    }
  }

  private ConfigUtil() {}

  /**
   * Checks whether the ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission is granted
   * to the calling process or this app.
   */
  public static boolean hasLocationPermission(Context context) {
    try {
      // Either permission is enough, so coarse alone already returns true.
      int coarse = context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
      int fine = context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
      return coarse == PackageManager.PERMISSION_GRANTED
          || fine == PackageManager.PERMISSION_GRANTED;
    } catch (RuntimeException e) {
      Log.e(TAG, "Error calling context.checkCallingOrSelfPermission() - platform bug?", e);
      // Any runtime failure from the permission check counts as not granted.
      return false;
    }
  }

  public static String getCertFingerprint(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(
          context.getPackageName(), PackageManager.GET_SIGNATURES);

      byte[] signature;
      // Only the first signature is hashed, giving the lowercase hex of a 20-byte SHA-1: 40
      // characters with no 0x prefix.
      if (info.signatures != null && info.signatures.length > 0) {
        signature = SHA1_DIGEST.digest(info.signatures[0].toByteArray());
        return (BeaconUtils.bytesToHex(signature, false));
      }
    } catch (PackageManager.NameNotFoundException impossible) {
      Log.wtf(TAG, impossible);
      // Throwables.propagate wraps the checked exception in a RuntimeException and throws it.
      throw Throwables.propagate(impossible);
    }
    // Reached only when the package reports no signatures.
    throw new RuntimeException("Failed to extract app signature fingerprint.");
  }

  public static BeaconServerClient.Environment getEnvironment(Context context) {
    // Missing meta-data defaults to the name of SANDBOX, and the value is upper-cased with
    // Locale.ROOT, so "sandbox" matches the enum constant whatever the device locale.
    String envName = get(context, ENV_METADATA_NAME, BeaconServerClient.Environment.SANDBOX.name())
        .toUpperCase(Locale.ROOT);
    try {
      return BeaconServerClient.Environment.valueOf(envName);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Env [" + envName + "] is not supported. "
          + "Supported values: 'sandbox' and 'production'.");
      // Rethrows after logging, so an unsupported name fails the caller instead of quietly picking
      // an environment.
      throw e;
    }
  }

  public static String getApiKey(Context context) {
    // A null fallback is what lets a missing key be detected here.
    String apiKey = get(context, API_KEY_METADATA_NAME, null);
    if (apiKey == null) {
      throw new RuntimeException(
          "API key missing. Must set key as metadata in your manifest with name "
              + API_KEY_METADATA_NAME);
    }
    return apiKey;
  }

  /**
   * Returns the merged app metadata for {@code key} or {@code fallback} is {@code key} was not
   * found.
   */
  private static String get(Context context, String key, String fallback) {
    String value = null;
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
          .metaData;
      // metaData is null when the app declares no meta-data at all, and getString also yields null
      // for a value that is not a string.
      value = metaData == null ? null : metaData.getString(key);
    } catch (PackageManager.NameNotFoundException impossible) {
      Log.wtf(TAG, impossible);
      throw Throwables.propagate(impossible);
    }
    return (value == null) ? fallback : value;
  }
}
