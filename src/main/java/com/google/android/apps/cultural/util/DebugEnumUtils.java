package com.google.android.apps.cultural.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** Names of the client log's event types, for debug output. */
public final class DebugEnumUtils {

  private static final Map<Integer, String> EVENT_LABELS = ImmutableMap.<Integer, String>builder()
      .put(2, "EXHIBIT_START")
      .put(3, "EXHIBIT_STOP")
      .put(4, "EXHIBIT_LIST_START")
      .put(5, "EXHIBIT_LIST_STOP")
      .put(8, "SETTINGS_START")
      .put(9, "SETTINGS_STOP")
      .put(21, "SHOW_ASSET")
      .put(23, "START_EXHIBIT")
      .put(57, "NETWORK_LATENCY")
      .put(77, "EXHIBIT_INFO_START")
      .put(78, "EXHIBIT_INFO_STOP")
      .put(79, "ASSET_FULLSCREEN_START")
      .put(80, "ASSET_FULLSCREEN_STOP")
      .put(94, "IMMERSIVE_ASSET_INFO_START")
      .put(95, "IMMERSIVE_ASSET_INFO_STOP")
      .build();

  /** The event type's name, or its number when it has none. */
  public static String getEventEnumLabel(int eventType) {
    String label = EVENT_LABELS.get(eventType);
    return label == null ? String.valueOf(eventType) : label;
  }

  private DebugEnumUtils() {}
}
