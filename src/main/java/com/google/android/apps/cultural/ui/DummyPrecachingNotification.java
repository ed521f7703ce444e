/*
 * Fulfils the precaching notification interface with empty show and hide methods, so callers can
 * invoke them without any notification appearing.
 */
package com.google.android.apps.cultural.ui;

import com.google.android.apps.cultural.content.downloader.PrecachingNotificationManager;

/**
 * Dummy implementation of {@link PrecachingNotificationManager.PrecachingNotification}
 * that shows nothing.
 */
public class DummyPrecachingNotification implements PrecachingNotificationManager.PrecachingNotification {

  @Override
  public void showNotification() {
  }

  @Override
  public void hideNotification() {
  }

}
