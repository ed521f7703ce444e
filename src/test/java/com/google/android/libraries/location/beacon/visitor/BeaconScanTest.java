/*
 * Runs the app's beacon scan end to end against a local beacon server. setUp points every server
 * environment at it, binds the background service, starts the scan with a callback that collects
 * attachment payloads and failure codes, and starts the proximity service from the intent the app
 * sent. Each test then hands raw advertisements to the shadow adapter's registered scan callbacks
 * and counts server lookups.
 */
package com.google.android.libraries.location.beacon.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.libraries.location.beacon.shared.BeaconAttachment;
import com.google.android.libraries.location.beacon.shared.BeaconEvent;
import com.google.android.libraries.location.beacon.shared.BeaconServerClient;
import com.google.android.libraries.location.beacon.shared.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.beaconserver.BeaconServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Beacons seen by the device, looked up through the app's beacon scan. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {

  private CulturalApplication app;
  private BeaconServer server;
  private final List<String> found = new ArrayList<>();
  private final List<ErrorCode> failures = new ArrayList<>();
  /**
   * Each environment's own root URL, saved so tearDown can put it back after setUp redirects them.
   */
  private final Map<BeaconServerClient.Environment, String> rootUrls = new HashMap<>();

  @Before
  public void setUp() throws Exception {
    app = CulturalApplication.get(RuntimeEnvironment.getApplication());
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    server = BeaconServer.start(new File("stubs/data/beacons.json"));
    for (BeaconServerClient.Environment environment : BeaconServerClient.Environment.values()) {
      rootUrls.put(environment, environment.getRootUrl());
      // Every environment is redirected, so whichever one the scan uses reaches the local server.
      environment.setRootUrlForTesting(server.getRootUrl());
    }
    TestHost.createBackgroundService();
    BackgroundServiceProxy proxy = new BackgroundServiceProxy(app);
    proxy.bind(app);
    TestHost.settle(200);
    proxy.startBeaconScan(new ProximityCallback() {
      @Override
      public void onBeaconFound(BeaconEvent beacon) {
        for (BeaconAttachment attachment : beacon.attachments) {
          // Payloads are read as UTF-8 text, the form the tests compare against.
          found.add(new String(attachment.payload, StandardCharsets.UTF_8));
        }
      }

      @Override
      public void onFailure(ErrorCode errorCode) {
        failures.add(errorCode);
      }
    });
    TestHost.settle(200);
    Intent start = shadowOf(app).getNextStartedService();
    // Other services may have been started first; the queue is drained until the ProximityService
    // intent comes up.
    while (!start.getComponent().getClassName().equals(ProximityService.class.getName())) {
      start = shadowOf(app).getNextStartedService();
    }
    // The service is created by hand from that same intent, since the shadow only records the
    // start request.
    Robolectric.buildService(ProximityService.class, start).create().startCommand(0, 1);
    TestHost.settle(200);
  }

  @After
  public void tearDown() {
    server.stop();
    for (BeaconServerClient.Environment environment : BeaconServerClient.Environment.values()) {
      environment.setRootUrlForTesting(rootUrls.get(environment));
    }
  }

  @Test
  public void seenBeaconComesBackWithItsAttachmentThenFromTheCache() throws Exception {
    see(0);
    assertEquals(List.of("sunflowers"), found);
    assertEquals(1, server.getLookups());

    see(0);
    // The same beacon again causes no second lookup: the answer now comes from the cache.
    assertEquals(1, server.getLookups());
  }

  @Test
  public void serverErrorGivesNoAttachmentsAndNoFailure() throws Exception {
    // Ids counting up from 16 form a beacon whose lookup yields no attachment, and the error must
    // not reach onFailure either.
    see(16);

    assertEquals(1, server.getLookups());
    assertTrue(found.isEmpty());
    assertTrue(failures.isEmpty());
  }

  /**
   * The device's scanner reports an Eddystone UID beacon whose 16 id bytes count up from the
   * value.
   */
  private void see(int first) throws Exception {
    // 31 bytes, the full size of a legacy advertisement; the two bytes after the id stay zero.
    byte[] advertisement = new byte[31];
    // Service data length 0x17 = 23 covers type 0x16, UUID 0xfeaa low byte first, frame type 0x00,
    // power -20, the 16 id bytes and the two trailing zeros.
    byte[] header = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xaa, (byte) 0xfe, 0x17, 0x16,
        (byte) 0xaa, (byte) 0xfe, 0x00, -20};
    System.arraycopy(header, 0, advertisement, 0, header.length);
    for (int i = 0; i < 16; i++) {
      advertisement[header.length + i] = (byte) (first + i);
    }
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
      // Each registered LE scan callback gets the advertisement from one fixed device at RSSI -60.
      callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, advertisement);
    }
    TestHost.settle(2000);
  }
}
