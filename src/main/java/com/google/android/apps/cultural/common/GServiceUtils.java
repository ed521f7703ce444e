package com.google.android.apps.cultural.common;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the structured values of server-pushed settings. */
public final class GServiceUtils {

  private static final Splitter ENTRIES = Splitter.on(',').trimResults().omitEmptyStrings();
  private static final Splitter NAME_VALUE = Splitter.on('|').limit(2).trimResults();

  /**
   * Reads "NAME|VALUE" entries separated by commas into a map, in their order. Returns null for a
   * missing or empty setting, or one with an entry that lacks its '|'.
   */
  public static Map<String, String> getMap(String setting) {
    if (Strings.isNullOrEmpty(setting)) {
      return null;
    }
    Map<String, String> map = new LinkedHashMap<>();
    for (String entry : ENTRIES.split(setting)) {
      List<String> parts = NAME_VALUE.splitToList(entry);
      if (parts.size() != 2) {
        return null;
      }
      map.put(parts.get(0), parts.get(1));
    }
    return map;
  }

  private GServiceUtils() {}
}
