/*
 * Relays the system connectivity-change broadcast to registered listeners as a single connected
 * flag. The receiver is attached to the Context when the first listener registers and detached
 * when the last one is removed. Each Supplier.get call creates a separate instance with its own
 * listener set and receiver.
 */
package com.google.android.apps.cultural.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Follows the system's connectivity broadcasts. */
public class AndroidConnectivityState implements ConnectivityState {

  private final Context context;
  private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The state is read once per broadcast, from the active network at the time the broadcast is
      // received rather than from the intent, so all listeners get the same value.
      boolean connected = isConnected();
      for (Listener listener : listeners) {
        listener.onConnectivityStateChange(connected);
      }
    }
  };

  private AndroidConnectivityState(Context context) {
    this.context = context;
  }

  private boolean isConnected() {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // With no active network the info is null, which counts as disconnected.
    return info != null && info.isConnected();
  }

  @Override
  public synchronized void registerListener(Listener listener) {
    if (listeners.isEmpty()) {
      context.registerReceiver(receiver,
          new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    listeners.add(listener);
  }

  @Override
  public synchronized void deregisterListener(Listener listener) {
    // Removing a listener that is not in the set returns false, so the receiver is never
    // unregistered while it is not registered.
    if (listeners.remove(listener) && listeners.isEmpty()) {
      context.unregisterReceiver(receiver);
    }
  }

  /** Supplies the state of one context. */
  public static final class Supplier
      implements com.google.common.base.Supplier<ConnectivityState> {
    private final Context context;

    public Supplier(Context context) {
      this.context = context;
    }

    @Override
    public ConnectivityState get() {
      return new AndroidConnectivityState(context);
    }
  }
}
