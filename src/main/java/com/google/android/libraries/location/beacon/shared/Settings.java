/*
 * Holds the configuration a client hands to the beacon service and carries it across a Parcel.
 * Identity values (package name, certificate fingerprint, API key, server environment, location
 * permission) come from the constructors; the rest start at defaults and are changed by chainable
 * with* methods that mutate and return this same object. writeToParcel and CREATOR must list the
 * fields in the same order, and equals and hashCode cover the same fields, so a new field has to
 * be added in all four places.
 */
package com.google.android.libraries.location.beacon.shared;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Settings parcelable class for API-client/beacon-service connection.
 */
public class Settings implements Parcelable {
  /**
   * Defaults hold until the matching with* call; the numeric mode and type codes are stored and
   * parceled as given, with no range check in this class.
   */
  private static final int DEFAULT_ATTACHMENT_CACHE_CAPACITY = 2000;
  private static final int DEFAULT_MATCH_MODE = 1;
  private static final int DEFAULT_NUMBER_OF_MATCHES = 3;
  private static final int DEFAULT_CALLBACK_TYPE = 1;

  private final String packageName;
  private final boolean hasLocationPermission;
  private final String certFingerprint;
  private String apiKey;
  private BeaconServerClient.Environment env;
  /**
   * Starts as {ZIPBEACON}; withBeaconTypes replaces the whole set rather than adding to it.
   */
  private Set<BeaconScanner.BeaconType> beaconTypes =
      Sets.newHashSet(BeaconScanner.BeaconType.ZIPBEACON);
  /**
   * The one-hour default is 3,600,000 ms.
   */
  private long attachmentCacheDefaultTtlMillis =
      TimeUnit.HOURS.toMillis(1);
  private int attachmentCacheCapacity = DEFAULT_ATTACHMENT_CACHE_CAPACITY;
  /**
   * The 15-second default is 15,000 ms.
   */
  private long onLostSmoothingDelayMillis = TimeUnit.SECONDS.toMillis(15);
  private boolean canUseNativeApi = false;
  private int callbackType = DEFAULT_CALLBACK_TYPE;
  private boolean bleAlwaysAvailable = false;
  private boolean opportunisticScan = false;
  private int numberOfMatches = DEFAULT_NUMBER_OF_MATCHES;
  private int matchMode = DEFAULT_MATCH_MODE;

  public Settings(String packageName, String certFingerprint, String apiKey,
      BeaconServerClient.Environment env, boolean hasLocationPermission) {
    this.packageName = packageName;
    this.hasLocationPermission = hasLocationPermission;
    this.certFingerprint = certFingerprint;
    this.apiKey = apiKey;
    this.env = env;
  }

  /**
   * Reads each identity value from the Context through ConfigUtil; beacon types and all tunables
   * keep their defaults.
   */
  public Settings(Context context) {
    this(context.getPackageName(), ConfigUtil.getCertFingerprint(context),
            ConfigUtil.getApiKey(context), ConfigUtil.getEnvironment(context), ConfigUtil.hasLocationPermission(context));
  }

  public String getPackageName() {
    return packageName;
  }

  public boolean hasLocationPermission() {
    return hasLocationPermission;
  }

  public String getCertFingerprint() {
    return certFingerprint;
  }

  public String getApiKey() {
    return apiKey;
  }

  public BeaconServerClient.Environment getBeaconServiceEnvironment() { return env; }

  public long getAttachmentCacheDefaultTtlMillis() {
    return attachmentCacheDefaultTtlMillis;
  }

  public int getAttachmentCacheCapacity() {
    return attachmentCacheCapacity;
  }

  public long getOnLostSmoothingDelayMillis() {
    return onLostSmoothingDelayMillis;
  }

  public boolean getCanUseNativeApi() {
    return canUseNativeApi;
  }

  public int getCallbackType() { return callbackType; }

  public boolean getBleAlwaysAvailable() {
    return bleAlwaysAvailable;
  }

  public boolean getOpportunisticScan() { return opportunisticScan; }

  public int getNumberOfMatches() {
    return numberOfMatches;
  }

  public int getMatchMode() {
    return matchMode;
  }


  /**
   * Returns the live set, not a copy, so changes made through it alter this Settings, its equality
   * and its hash code.
   */
  public Set<BeaconScanner.BeaconType> getBeaconTypes() {
    return beaconTypes;
  }

  public Settings withAttachmentCacheDefaultTtlMillis(long cacheTtlMillis) {
    this.attachmentCacheDefaultTtlMillis = cacheTtlMillis;
    return this;
  }

  public Settings withAttachmentCacheCapacity(int capacity) {
    this.attachmentCacheCapacity = capacity;
    return this;
  }

  public Settings withOnLostSmoothingDelayMillis(long delayMillis) {
    this.onLostSmoothingDelayMillis = delayMillis;
    return this;
  }

  /**
   * Clears first, then copies, so types must not be the set returned by getBeaconTypes: clearing
   * would empty the argument too and leave the set empty.
   */
  public Settings withBeaconTypes(Collection<BeaconScanner.BeaconType> types) {
    beaconTypes.clear();
    beaconTypes.addAll(types);
    return this;
  }

  public Settings withCanUseNativeApi(boolean b) {
    this.canUseNativeApi = b;
    return this;
  }

  public Settings withCallbackType(int type) {
    this.callbackType = type;
    return this;
  }

  public Settings withBleAlwaysAvailable(boolean b) {
    this.bleAlwaysAvailable = b;
    return this;
  }

  public Settings withOpportunisticScan(boolean b) {
    this.opportunisticScan = b;
    return this;
  }

  public Settings withNumberOfMatches(int number) {
    this.numberOfMatches = number;
    return this;
  }

  public Settings withMatchMode(int mode) {
    this.matchMode = mode;
    return this;
  }

  @Override public int describeContents() {
    // This object only contains primitives and strings, so there is no need
    // to describe file descriptors.
    return 0;
  }

  /**
   * Field order here is the wire format CREATOR reads back; env must be non-null because its
   * name() is written so valueOf can restore it.
   */
  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeString(packageName);
    out.writeString(certFingerprint);
    out.writeString(apiKey);
    out.writeString(env.name());
    out.writeLong(attachmentCacheDefaultTtlMillis);
    out.writeInt(attachmentCacheCapacity);
    out.writeLong(onLostSmoothingDelayMillis);
    // Booleans go out as 1 or 0 ints and are read back as != 0.
    out.writeInt(hasLocationPermission ? 1 : 0);
    // The count precedes the array so the reader can size its String[] before readStringArray
    // fills it; HashSet iteration has no fixed order, which is harmless because the reader
    // rebuilds a set.
    out.writeInt(beaconTypes.size());
    String[] beaconTypesStrings = new String[beaconTypes.size()];
    int index = 0;
    for (BeaconScanner.BeaconType t : beaconTypes) {
      beaconTypesStrings[index++] = t.name();
    }
    out.writeStringArray(beaconTypesStrings);
    out.writeInt(canUseNativeApi ? 1 : 0);
    out.writeInt(callbackType);
    out.writeInt(bleAlwaysAvailable ? 1 : 0);
    out.writeInt(opportunisticScan ? 1 : 0);
    out.writeInt(numberOfMatches);
    out.writeInt(matchMode);
  }

  /**
   * Compares all 15 fields, autoboxing primitives for Objects.equal; beaconTypes uses set
   * equality, so element order after a parcel round trip does not matter.
   */
  @Override public boolean equals(Object that) {
    if (this == that) {
      return true;
    } else if (that == null || getClass() != that.getClass()) {
      return false;
    }
    Settings v = (Settings) that;
    return Objects.equal(packageName, v.packageName) &&
        Objects.equal(certFingerprint, v.certFingerprint) &&
        Objects.equal(apiKey, v.apiKey) && Objects.equal(env, v.env) &&
        Objects.equal(beaconTypes, v.beaconTypes) &&
        Objects.equal(attachmentCacheDefaultTtlMillis, v.attachmentCacheDefaultTtlMillis) &&
        Objects.equal(attachmentCacheCapacity, v.attachmentCacheCapacity) &&
        Objects.equal(onLostSmoothingDelayMillis, v.onLostSmoothingDelayMillis) &&
        Objects.equal(hasLocationPermission, v.hasLocationPermission) &&
        Objects.equal(canUseNativeApi, v.canUseNativeApi) &&
        Objects.equal(callbackType, v.callbackType) &&
        Objects.equal(bleAlwaysAvailable, v.bleAlwaysAvailable) &&
        Objects.equal(opportunisticScan, v.opportunisticScan) &&
        Objects.equal(numberOfMatches, v.numberOfMatches) &&
        Objects.equal(matchMode, v.matchMode);
  }

  /**
   * Hashes the same fields equals compares, keeping the two consistent; because with* calls change
   * these fields, a Settings used as a hash key must not be changed afterwards.
   */
  @Override public int hashCode() {
    return Objects.hashCode(packageName, certFingerprint, apiKey, env, beaconTypes,
        attachmentCacheDefaultTtlMillis, attachmentCacheCapacity,
        onLostSmoothingDelayMillis, hasLocationPermission,
        canUseNativeApi, callbackType, bleAlwaysAvailable, opportunisticScan, numberOfMatches, matchMode);
  }

  public static final Creator<Settings> CREATOR = new Creator<Settings>() {
    public Settings createFromParcel(Parcel in) {
      String packageName = in.readString();
      String certFingerprint = in.readString();
      String apiKey = in.readString();
      // valueOf throws IllegalArgumentException if the written name is not an Environment
      // constant.
      BeaconServerClient.Environment env = BeaconServerClient.Environment.valueOf(in.readString());
      long attachmentCacheDefaultTtlMillis = in.readLong();
      int attachmentCacheCapacity = in.readInt();
      long onLostSmoothingDelayMillis = in.readLong();
      boolean hasLocationPermission = in.readInt() != 0;
      // The array must have the written length, because readStringArray(String[]) throws if it
      // differs from the length stored in the parcel.
      String[] beaconTypesStrings = new String[in.readInt()];
      in.readStringArray(beaconTypesStrings);
      Set<BeaconScanner.BeaconType> beaconTypes = new HashSet<>();
      for (String s : beaconTypesStrings) {
        beaconTypes.add(BeaconScanner.BeaconType.valueOf(s));
      }
      boolean canUseNativeApi = in.readInt() != 0;
      int callbackType = in.readInt();
      boolean bleAlwaysAvailable = in.readInt() != 0;
      boolean opportunisticScan = in.readInt() != 0;
      int numberOfMatches = in.readInt();
      int matchMode = in.readInt();

      // Rebuilds through the constructor and the with* chain; withBeaconTypes replaces the
      // ZIPBEACON default, so a Settings parceled with an empty type set comes back with an empty
      // set too.
      Settings settings = new Settings(packageName, certFingerprint, apiKey, env,
              hasLocationPermission).withBeaconTypes(beaconTypes)
          .withAttachmentCacheDefaultTtlMillis(attachmentCacheDefaultTtlMillis)
          .withAttachmentCacheCapacity(attachmentCacheCapacity)
          .withOnLostSmoothingDelayMillis(onLostSmoothingDelayMillis)
          .withCanUseNativeApi(canUseNativeApi).withCallbackType(callbackType)
          .withBleAlwaysAvailable(bleAlwaysAvailable).withOpportunisticScan(opportunisticScan)
          .withNumberOfMatches(numberOfMatches).withMatchMode(matchMode);
      return settings;
    }

    public Settings[] newArray(int size) {
      return new Settings[size];
    }
  };
}
