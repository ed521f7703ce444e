/*
 * Fetches a one-shot last known location from a Play services LocationClient and hands it out as a
 * ListenableFuture. getLocation must run on the provider thread; it creates a shared
 * SettableFuture and connects. Once connected, the client's last location completes the future and
 * the client disconnects. A connection failure either launches a resolution activity on the main
 * executor, with a retry on success, or fails the future. Both outcomes are posted to
 * providerExecutor, which completes the future and clears the field so the next request starts a
 * new connection; getNullableLocation turns a disabled setting or any failure into a null
 * location.
 */
package com.google.android.apps.cultural.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.cultural.common.ActivityStarter;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class GmsLocationProvider {
  protected static final boolean DEBUG = false;
  protected static final String TAG = "ci.LocationProvider";
  private final LocationClient locationClient;
  private final Executor mainExecutor;
  private final ExecutorService providerExecutor;
  private final ActivityStarter activityStarter;
  /**
   * Pending request shared by every caller until it completes; it is only read and written on the
   * provider thread, and it is null when no connection attempt is in flight.
   */
  private SettableFuture<Location> locationFuture;

  final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener =
    new GooglePlayServicesClient.OnConnectionFailedListener() {
      @Override
      public void onConnectionFailed(final ConnectionResult connectionResult) {
        // A resolvable failure is shown to the user as an activity launched from the main
        // executor, and the future stays pending until the retry callback reports back.
        if (connectionResult.hasResolution()) {
          mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
              try {
                final int requestCode = 1001;
                activityStarter.launchIntent(
                    requestCode,
                    connectionResult.getResolution().getIntentSender(),
                    connectionFailedRetryCallback);
              } catch (IntentSender.SendIntentException e) {
                setLocationFailureInProviderThread(e);
              }
            }
          });
        } else {
          // An unresolvable failure completes the future exceptionally, carrying the Play services
          // error code.
          setLocationFailureInProviderThread(new ConnectionException(connectionResult.getErrorCode()));
        }
      }
  };

  final ActivityStarter.Callback connectionFailedRetryCallback = new ActivityStarter.Callback() {
    @Override
    public void onResult(int resultCode, Intent intent) {
      // RESULT_OK from the resolution activity triggers a fresh connect, and the still-pending
      // future is then completed by onConnected or by another failure.
      if (resultCode == Activity.RESULT_OK) {
        locationClient.connect();
      } else {
        Log.w(TAG, "Error connecting to the location client. Result" + resultCode);
        setLocationFailureInProviderThread(new ConnectionException(resultCode));
      }
    }
  };

  final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks =
    new GooglePlayServicesClient.ConnectionCallbacks() {
      @Override
      public void onConnected(Bundle bundle) {
        // The last known location, which may be null when none is cached, becomes the future's
        // value; disconnecting right away means the client only stays connected while a request is
        // in flight.
        setLocationResultInProviderThread(locationClient.getLastLocation());
        locationClient.disconnect();
      }

      @Override
      public void onDisconnected() {}
    };

  public GmsLocationProvider(Context context,
                             Executor mainExecutor,
                             ExecutorService providerExecutor,
                             ActivityStarter activityStarter) {
    locationClient = new LocationClient(context, connectionCallbacks, connectionFailedListener);
    this.mainExecutor = mainExecutor;
    this.providerExecutor = providerExecutor;
    this.activityStarter = activityStarter;
  }

  /**
   * This constructor does not attach this object's callback fields to the given client, so results
   * only arrive if the client was built with them.
   */
  GmsLocationProvider(LocationClient locationClient,
         Executor mainExecutor,
         ExecutorService providerExecutor,
         ActivityStarter activityStarter) {
    this.locationClient = locationClient;
    this.mainExecutor = mainExecutor;
    this.providerExecutor = providerExecutor;
    this.activityStarter = activityStarter;
  }

  private ListenableFuture<Location> getLocation() {
    SharedExtraPreconditions.checkProviderThread();

    // Only the first caller connects; callers arriving before completion receive the same future.
    if (locationFuture == null) {
      locationFuture = SettableFuture.create();
      locationClient.connect();
    }

    return locationFuture;
  }

  public ListenableFuture<Location> getNullableLocation() {
    if (CulturalFunctionality.isLocationEnabled()) {
      // Any failure of the lookup is replaced by a null location, so the returned future does not
      // fail because of it; the provider-thread check in getLocation still applies here.
      return Futures.<Location>withFallback(
          getLocation(),
          new FutureFallback<Location>() {
            @Override
            public ListenableFuture<Location> create(Throwable t) throws Exception {
              return Futures.<Location>immediateFuture(null);
            }
          });
    }
    return Futures.immediateFuture(null);
  }

  private void setLocationFailureInProviderThread(final Exception e) {
    // Completion is posted to providerExecutor so that locationFuture is only touched on the
    // provider thread, matching the check in getLocation.
    providerExecutor.execute(new Runnable() {
      @Override
      public void run() {
        locationFuture.setException(e);
        // Clearing the field after completion makes the next getLocation start a new connection
        // instead of returning the finished future.
        locationFuture = null;
      }
    });
  }

  private void setLocationResultInProviderThread(final Location l) {
    providerExecutor.execute(new Runnable() {
      @Override
      public void run() {
        locationFuture.set(l);
        locationFuture = null;
      }
    });
  }

  private static class ConnectionException extends Exception {
    private final int resultCode;

    public ConnectionException(int resultCode) {
      this.resultCode = resultCode;
    }
  }
}
