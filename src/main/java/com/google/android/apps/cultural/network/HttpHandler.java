package com.google.android.apps.cultural.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/** One HTTP exchange with the server: open, post the request body, read the status and reply. */
public interface HttpHandler {

  /** Opens a connection to the URL, tagged with the request's unique id. */
  void open(URL url, String uniqueId) throws IOException;

  /**
   * Posts the body, with the auth token when there is one. Returns the reply body, or null when
   * the status is not OK.
   */
  DataInputStream post(String authToken, int connectTimeout, int readTimeout, byte[] data)
      throws IOException;

  int getStatusCode() throws IOException;

  void close();
}
