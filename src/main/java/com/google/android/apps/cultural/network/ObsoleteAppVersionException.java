package com.google.android.apps.cultural.network;

import java.io.IOException;

/** The server no longer supports this version of the app; the user must update it. */
public class ObsoleteAppVersionException extends IOException {

  public ObsoleteAppVersionException() {
    super("App version is obsolete");
  }
}
