// Stand-in for Play services' LocationClient (com.google.android.gms.location), which is not
// served: it connects when Play services are available and gives the device's last known
// location from its LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

/** Gives the last known location of the device. */
public class LocationClient implements GooglePlayServicesClient {

  private final Context context;
  private final ConnectionCallbacks connectionCallbacks;
  private final OnConnectionFailedListener connectionFailedListener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean connected;

  public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
      OnConnectionFailedListener connectionFailedListener) {
    this.context = context;
    this.connectionCallbacks = connectionCallbacks;
    this.connectionFailedListener = connectionFailedListener;
  }

  /** Connects on the main thread, then tells the callbacks how it went. */
  @Override
  public void connect() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
          connected = true;
          connectionCallbacks.onConnected(null);
        } else {
          connectionFailedListener.onConnectionFailed(new ConnectionResult(result, null));
        }
      }
    });
  }

  @Override
  public void disconnect() {
    if (connected) {
      connected = false;
      connectionCallbacks.onDisconnected();
    }
  }

  /** The most recent of the providers' last known locations, or null. */
  public Location getLastLocation() {
    if (!connected) {
      throw new IllegalStateException("Not connected");
    }
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location best = null;
    for (String provider : locationManager.getAllProviders()) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && (best == null || location.getTime() > best.getTime())) {
        best = location;
      }
    }
    return best;
  }
}
