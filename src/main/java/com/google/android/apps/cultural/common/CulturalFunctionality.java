/*
 * Answers feature-toggle questions from fixed values: entity, outdoor map and BLE are always off,
 * my-exhibit is always on, and account selection follows my-exhibit. Location, offline Street View
 * and Cardboard read static fields. Only the first two have setters, and those change the answer
 * for every caller in the process.
 */
package com.google.android.apps.cultural.common;

/**
 * Toggles for higher level functionality.
 *
 * Feature flags belong in {@link AndroidPreferences} which is configured through gservices.
 *
 */
public class CulturalFunctionality {

  private static boolean offlineStreetviewEnabled = false;
  private static boolean locationEnabled = false;
  private static boolean cardboardEnabled = true;

  public static boolean isEntityEnabled() {
    return false;
  }

  public static boolean isOutdoorMapEnabled() {
    return false;
  }

  public static boolean isBleEnabled() {
    return false;
  }

  public static boolean isMyExhibitEnabled() {
    return true;
  }

  public static boolean isAccountSelectionEnabled() {
    return isMyExhibitEnabled();
  }

  public static boolean isLocationEnabled() {
    return locationEnabled;
  }

  public static void setLocationEnabledForTesting(boolean locationEnabled) {
    CulturalFunctionality.locationEnabled = locationEnabled;
  }

  public static boolean isOfflineStreetViewEnabled() {
    return offlineStreetviewEnabled;
  }

  public static boolean isCardboardEnabled() {
    return cardboardEnabled;
  }

  public static void setOfflineStreetViewEnabledForTesting(boolean offlineStreetViewEnabled) {
    CulturalFunctionality.offlineStreetviewEnabled = offlineStreetViewEnabled;
  }
}
