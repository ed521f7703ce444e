// Stand-in for Play services' ConnectionResult (com.google.android.gms.common), which is not
// served: the outcome of connecting to Play services.
package com.google.android.gms.common;

import android.app.PendingIntent;

/** How a connection to Play services ended. */
public class ConnectionResult {

  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
  public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
  public static final int SERVICE_DISABLED = 3;
  public static final int SERVICE_INVALID = 9;

  private final int errorCode;
  private final PendingIntent resolution;

  public ConnectionResult(int errorCode, PendingIntent resolution) {
    this.errorCode = errorCode;
    this.resolution = resolution;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public boolean hasResolution() {
    return resolution != null;
  }

  public PendingIntent getResolution() {
    return resolution;
  }
}
