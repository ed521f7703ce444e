package com.google.android.apps.cultural.imported;

/** Schema key hashes of the general properties that the app reads from metadata. */
public final class GoogleSchema {

  public static final long TITLE_HASH = 3274819640417427471L;
  public static final long DESCRIPTION_HASH = 926347890406108465L;
  public static final long CREATOR_HASH = 4900234587668871006L;
  public static final long DISPLAY_DATE_HASH = 7130514385726400771L;
  public static final long SHARING_URL_OVERRIDE_HASH = 1520183796463525904L;

  private GoogleSchema() {}
}
