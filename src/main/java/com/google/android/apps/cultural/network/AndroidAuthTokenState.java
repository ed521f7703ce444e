/*
 * Relays the account auth-refresh broadcast to registered listeners. The receiver is attached to
 * the Context only while listeners exist: the first registration attaches it and removing the last
 * listener detaches it. Each Supplier.get call creates a separate instance with its own set and
 * receiver.
 */
package com.google.android.apps.cultural.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.apps.cultural.common.CulturalAccount;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Follows the account's refresh broadcast, sent once the user has resolved an auth failure. */
public class AndroidAuthTokenState implements AuthTokenState {

  private final Context context;
  /**
   * The copy-on-write set lets onReceive iterate without the lock while listeners are added or
   * removed, and it keeps a duplicate listener only once.
   */
  private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      for (Listener listener : listeners) {
        listener.onAuthTokenRefresh();
      }
    }
  };

  private AndroidAuthTokenState(Context context) {
    this.context = context;
  }

  @Override
  public synchronized void registerListener(Listener listener) {
    // The emptiness check runs before the add, so the receiver is registered only on the change
    // from zero listeners to one.
    if (listeners.isEmpty()) {
      context.registerReceiver(receiver,
          new IntentFilter(CulturalAccount.ACCOUNT_AUTH_REFRESH_ACTION));
    }
    listeners.add(listener);
  }

  @Override
  public synchronized void deregisterListener(Listener listener) {
    // Removing an unknown listener returns false, so the receiver is left alone.
    if (listeners.remove(listener) && listeners.isEmpty()) {
      context.unregisterReceiver(receiver);
    }
  }

  /** Supplies the state of one context. */
  public static final class Supplier implements com.google.common.base.Supplier<AuthTokenState> {
    private final Context context;

    public Supplier(Context context) {
      this.context = context;
    }

    @Override
    public AuthTokenState get() {
      return new AndroidAuthTokenState(context);
    }
  }
}
