// Stand-in for Google Analytics' Tracker (com.google.analytics.tracking.android), an outside
// service that can't be had here: it keeps the hits it is sent in memory.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sends analytics hits; here they are kept, newest last. */
public class Tracker {

  private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

  public void sendEvent(String category, String action, String label, Long value) {
    hits.add("event " + category + " " + action + " " + label + (value == null ? "" : " " + value));
  }

  void sendView(String screen) {
    hits.add("view " + screen);
  }
}
