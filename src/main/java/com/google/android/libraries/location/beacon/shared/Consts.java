/*
 * Defines the intent action strings and extra keys that both ends of the beacon intent exchange
 * must agree on, building every action from one namespace prefix.
 */
package com.google.android.libraries.location.beacon.shared;

/**
 * Constants shared between the core service and client library.
 */
public class Consts {
  /**
   * Every action below appends a suffix to this prefix, so ACTION_STOP is this string plus
   * ".STOP", and changing it renames all actions at once.
   */
  private static final String ACTION_NAME_SPACE =
      "com.google.android.libraries.location.beacon.visitor";

  // Intent actions.
  public static final String ACTION_START = ACTION_NAME_SPACE + ".START";
  public static final String ACTION_STOP = ACTION_NAME_SPACE + ".STOP";
  /**
   * The string suffix is SET_SCAN_PRIO, shorter than the constant's name, and receivers match on
   * the string.
   */
  public static final String ACTION_SET_SCAN_PRIORITY = ACTION_NAME_SPACE + ".SET_SCAN_PRIO";
  public static final String ACTION_UPDATE = ACTION_NAME_SPACE + ".UPDATE";
  public static final String ACTION_MOCK_BEACON = ACTION_NAME_SPACE + ".MOCK_BEACON";

  public static final String ACTION_ERROR = ACTION_NAME_SPACE + ".ERROR";
  public static final String ACTION_FOUND = ACTION_NAME_SPACE + ".FOUND";
  public static final String ACTION_LOST = ACTION_NAME_SPACE + ".LOST";

  // Intent extra keys.
  public static final String VERBOSITY_EXTRA = "chatty_mode_extra";
  /**
   * Extra keys carry no namespace prefix, unlike the actions.
   */
  public static final String SCAN_PRIORITY_EXTRA = "scan_priority_extra";
  public static final String BEACON_ACTION_EXTRA = "beacon_action_extra";
  public static final String ERROR_CODE_EXTRA = "error_code_extra";
  public static final String BEACON_TYPE_EXTRA = "beacon_type_extra";
  public static final String NAMESPACEDATTACHMENT_TYPE_EXTRA =
      "namespacedattachment_type_extra";
  public static final String CLIENT_INFO_EXTRA = "client_info_extra";
  public static final String SETTINGS_EXTRA = "settings_extra";
  public static final String BEACON_EVENT_EXTRA = "beacon_event_extra";
  /**
   * The value lacks the _extra suffix the other keys use, so it cannot be rebuilt from the
   * constant's name.
   */
  public static final String REFRESH_OPTIONS_EXTRA = "refresh_options";
  public static final String LATLON_EXTRA = "latlon_extra";
  public static final String RANGE_EXTRA = "range_extra";
  public static final String BEACONS_EXTRA = "beacons_extra";

  public static final String MOCK_BEACON_ID_EXTRA = "mock_beacon_id_extra";
  public static final String MOCK_BEACON_RANGE_EXTRA = "mock_beacon_range_extra";
  public static final String MOCK_BEACON_ENABLE_EXTRA = "mock_beacon_enable_extra";
}
