package com.google.android.apps.cultural.network;

/** Tells its listeners when the user's auth token can be fetched again. */
public interface AuthTokenState {

  /** Told when the auth token has been refreshed. */
  interface Listener {
    void onAuthTokenRefresh();
  }

  void registerListener(Listener listener);

  void deregisterListener(Listener listener);
}
