package com.google.android.apps.cultural.network;

import android.os.Bundle;

/** Keeps the network state of a {@link NetworkController} in a Bundle, across service restarts. */
public final class NetworkControllerMementoFactory {

  /** Returns the memento kept in the bundle, or null when there is none. */
  public static NetworkController.Memento createMemento(Bundle bundle) {
    if (bundle == null || !bundle.containsKey(NetworkController.Memento.getStateNameKey())) {
      return null;
    }
    return new NetworkController.Memento(
        bundle.getString(NetworkController.Memento.getStateNameKey()),
        bundle.getLong(NetworkController.Memento.getLastChangedTimeMillisKey()));
  }

  public static Bundle createBundle(NetworkController.Memento memento) {
    Bundle bundle = new Bundle();
    bundle.putString(NetworkController.Memento.getStateNameKey(), memento.getStateNameValue());
    bundle.putLong(NetworkController.Memento.getLastChangedTimeMillisKey(),
        memento.getLastChangedTimeMillisValue());
    return bundle;
  }

  private NetworkControllerMementoFactory() {}
}
