/*
 * Builds share URLs. Cell and exhibit links append a formatted path to a base URL given by the
 * caller, unless an override URL is supplied. The app link puts a package name into a Play Store
 * template.
 */
package com.google.android.apps.cultural.common;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;

public class CulturalShareUrlBuilder {

  private static final String DEFAULT_CELL_SHARE_PATH = "asset-viewer/%s";
  private static final String DEFAULT_EXHIBIT_SHARE_PATH = "exhibit/%s";

  private static final String PLAY_SHARE_URL =
        "https://play.google.com/store/apps/details?id=%s&referrer=utm_source%%3Dshare";

  public static String getCellShareUrl(String override, String baseShareUrl, String assetId) {
    return getShareUrl(override, baseShareUrl, DEFAULT_CELL_SHARE_PATH, assetId);
  }

  public static String getExhibitShareUrl(String override, String baseShareUrl, String exhibitId) {
    return getShareUrl(override, baseShareUrl, DEFAULT_EXHIBIT_SHARE_PATH, exhibitId);
  }

  /**
   * Both the base and the ID are checked even when the override wins, so a null base throws either
   * way, and the default string is always built. With no override, base "B/" and exhibit ID "abc",
   * the result is "B/exhibit/abc".
   */
  private static String getShareUrl(
      String override, String baseShareUrl, String pathFormat, String id) {
    Preconditions.checkNotNull(baseShareUrl);
    Preconditions.checkNotNull(id);

    Optional<String> overrideOpt = Optional.fromNullable(override);

    return overrideOpt.or(baseShareUrl + String.format(Locale.ENGLISH, pathFormat, id));
  }

  /**
   * Creates a share string given a package name.
   */
  public static String getApplicationShareUrl(String packageName) {
    // The "%%" in the template becomes a literal "%", so the referrer value is
    // "utm_source%3Dshare", the percent-encoded form of "utm_source=share".
    return String.format(Locale.ENGLISH, PLAY_SHARE_URL, packageName);
  }
}
