// Stand-in for Play services' GooglePlayServicesClient (com.google.android.gms.common), which is
// not served: the callbacks of a client connecting to Play services.
package com.google.android.gms.common;

import android.os.Bundle;

/** A client of Play services, with its connection callbacks. */
public interface GooglePlayServicesClient {

  /** Told when the client connects and disconnects. */
  interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onDisconnected();
  }

  /** Told when the client fails to connect. */
  interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  void connect();

  void disconnect();
}
