/*
 * Checks GmsLocationProvider's location lookup. With the location services package installed and a
 * GPS last-known location set, two requests made on the provider thread share one result. In the
 * test that installs no such package, the future completes with null. setUp turns location on
 * through a testing switch and tearDown turns it off again, so the setting does not carry into
 * other tests.
 */
package com.google.android.apps.cultural.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GmsLocationProviderTest {

  private CulturalApplication app;
  private GmsLocationProvider provider;

  @Before
  public void setUp() {
    app = CulturalApplication.get(RuntimeEnvironment.getApplication());
    CulturalFunctionality.setLocationEnabledForTesting(true);
    // The main executor, provider executor and activity starter come from the application, the
    // same as the app's own wiring.
    provider = new GmsLocationProvider(app, app.getMainExecutor_2(), app.getProviderExecutor(),
        app.getActivityStarter());
  }

  @After
  public void tearDown() {
    CulturalFunctionality.setLocationEnabledForTesting(false);
  }

  @Test
  public void pendingRequestIsSharedAndGivesTheDevicesLastLocation() throws Exception {
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    // Makes a package with this name appear installed on the shadow package manager.
    shadowOf(app.getPackageManager()).installPackage(playServices);
    Location gps = new Location(LocationManager.GPS_PROVIDER);
    gps.setLatitude(52.36);
    gps.setLongitude(4.885);
    shadowOf((LocationManager) app.getSystemService(LocationManager.class))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

    List<ListenableFuture<Location>> futures = app.getProviderExecutor().submit(
        () -> List.of(provider.getNullableLocation(), provider.getNullableLocation())).get();
    // Gives queued callbacks 300 ms to complete the futures before they are read.
    TestHost.settle(300);

    // assertSame requires the very same Location instance, which shows the second call received
    // the first call's result.
    assertSame(futures.get(0).get(5, TimeUnit.SECONDS), futures.get(1).get(5, TimeUnit.SECONDS));
    assertEquals(52.36, futures.get(0).get().getLatitude(), 1e-9);
  }

  @Test
  public void failedConnectionGivesNoLocation() throws Exception {
    ListenableFuture<Location> location =
        app.getProviderExecutor().submit(() -> provider.getNullableLocation()).get();
    TestHost.settle(300);

    // Nothing installs the services package here, so the future completes with null rather than
    // failing.
    assertNull(location.get(5, TimeUnit.SECONDS));
  }
}
