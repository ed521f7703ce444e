package com.google.android.apps.cultural.network;

import java.io.IOException;

/** The server could not be reached or answered with an HTTP error. */
public class NetworkException extends IOException {

  public NetworkException(String message) {
    super(message);
  }
}
