package com.google.android.apps.cultural.streetview.offline;

public enum PanoramaStatus {
  /** Nothing available in db */
  NOT_FOUND,
  /**
   * Statuses other than VALID and NOT_FOUND make requests fail as invalid or outdated.
   */
  UNKNOWN,
  PENDING,
  /** Cache contains ready and loadable panorama */
  VALID,
  INVALID
}
