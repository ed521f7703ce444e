package com.google.android.apps.cultural.imported;

/** Schema key hashes of the exhibit properties that the app reads from metadata. */
public final class ExhibitSchema {

  public static final long CREDITS_HASH = 8815404416718922247L;
  public static final long EXHIBIT_VERSION_HASH_HASH = 2868214466106407553L;
  public static final long ENABLE_CARDBOARD_PLAYBACK_HASH = 6345729080122634211L;

  private ExhibitSchema() {}
}
