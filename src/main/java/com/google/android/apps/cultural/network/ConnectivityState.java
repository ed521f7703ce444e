package com.google.android.apps.cultural.network;

/** Tells its listeners when the device connects to or disconnects from the network. */
public interface ConnectivityState {

  /** Told of each change of connectivity. */
  interface Listener {
    void onConnectivityStateChange(boolean connected);
  }

  void registerListener(Listener listener);

  void deregisterListener(Listener listener);
}
