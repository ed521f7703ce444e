package com.google.android.apps.cultural.streetview.offline;

/** Street View imagery can't be served offline. */
public class ImageryUnavailableException extends Exception {

  private final boolean refreshable;

  /**
   * @param refreshable whether fetching the imagery again could make it available, as for
   *     expired or invalidated imagery, unlike imagery that there is no room to store
   */
  public ImageryUnavailableException(String message, boolean refreshable) {
    super(message);
    this.refreshable = refreshable;
  }

  public boolean isRefreshable() {
    return refreshable;
  }
}
