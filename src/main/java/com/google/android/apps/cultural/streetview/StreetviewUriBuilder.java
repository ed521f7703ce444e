package com.google.android.apps.cultural.streetview;

import android.net.Uri;

/** Builds the Street View web addresses that the app opens. */
public final class StreetviewUriBuilder {

  private static final String REPORT_PROBLEM_URL = "https://www.google.com/cbk";

  /** The page to report a problem with a panorama, seen in the given direction. */
  public static Uri forReportPanoIssue(String panoId, double yawDegrees, double pitchDegrees,
      double fovDegrees, String locale) {
    return Uri.parse(REPORT_PROBLEM_URL).buildUpon()
        .appendQueryParameter("output", "report")
        .appendQueryParameter("panoid", panoId)
        .appendQueryParameter("cbp",
            "1," + yawDegrees + ",," + Math.round(fovDegrees) + "," + pitchDegrees)
        .appendQueryParameter("hl", locale)
        .build();
  }

  private StreetviewUriBuilder() {}
}
