/*
 * Exercises BluetoothLeScanClientManager directly, feeding it scan results and device-awake calls,
 * and checks what the single callback collected in its two lists. The last test runs a full
 * scanner over a shadow adapter whose LE scan always throws, to see that each failed cycle ends
 * and a new start tries again. Filters match company 0x004c manufacturer data beginning 0x02 0x15.
 */
package com.google.android.libraries.bluetoothle.scan.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.android.libraries.bluetoothle.scan.BluetoothLeScannerCompat;
import com.google.android.libraries.bluetoothle.scan.BluetoothLeScannerCompatProvider;
import com.google.android.libraries.bluetoothle.scan.ScanCallback;
import com.google.android.libraries.bluetoothle.scan.ScanFilter;
import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.ScanSettings;
import com.google.android.libraries.bluetoothle.scan.util.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeScanClientManagerTest {

  private BluetoothLeScanClientManager manager;
  private final List<ScanResult> seen = new ArrayList<>();
  /**
   * Each delivered batch is kept as its own list, so one batch can be told apart from the next.
   */
  private final List<List<ScanResult>> batches = new ArrayList<>();
  private final ScanCallback callback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      seen.add(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      batches.add(results);
    }
  };

  @Before
  public void setUp() {
    Context context = RuntimeEnvironment.getApplication();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    manager = new BluetoothLeScanClientManager(
        context, new SystemClock(), new BleStateReceiver(context, false));
  }

  @Test
  public void clientGetsTheResultsThatMatchItsFilter() {
    manager.addClient(appleFilter(), new ScanSettings.Builder().build(), callback);

    ScanResult apple = result("00:11:22:33:44:55", 0x004c);
    manager.onScanResult(apple.getDevice().getAddress(), apple);
    ScanResult other = result("00:11:22:33:44:66", 0x0118);
    manager.onScanResult(other.getDevice().getAddress(), other);

    // Only the 0x004c result got through, exactly once; the 0x0118 one fails the filter.
    assertEquals(Collections.singletonList(apple), seen);
  }

  @Test
  public void batchClientGetsItsBatchAtItsInterval() {
    // A report delay of 5000 ms asks for matching results in batches.
    manager.addClient(appleFilter(),
        new ScanSettings.Builder().setReportDelayMillis(5000).build(), callback);
    ScanResult apple = result("00:11:22:33:44:55", 0x004c);
    manager.onScanResult(apple.getDevice().getAddress(), apple);
    // Batches delivered before the clock moves are counted, so the check below needs only that at
    // least one more arrived.
    int early = batches.size();

    // Six seconds passes the 5 s delay; onDeviceAwake then gives the manager the chance to deliver
    // the due batch.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
    manager.onDeviceAwake();

    assertTrue(batches.size() > early);
    assertEquals(Collections.singletonList(apple), batches.get(batches.size() - 1));
  }

  @Test
  @Config(shadows = RefusingBluetoothAdapter.class)
  public void scanCycleThatTheOsRefusesEndsAndTheNextOneStarts() throws Exception {
    // The counter is static and keeps its value from other tests, so it is reset first.
    RefusingBluetoothAdapter.refusals.set(0);
    // Without the native API the library runs its own scan cycles over the older LE scan.
    BluetoothLeScannerCompat scanner = BluetoothLeScannerCompatProvider
        .getBluetoothLeScannerCompat(RuntimeEnvironment.getApplication(), false, false, false, false);

    scanner.startScan(appleFilter(), new ScanSettings.Builder().build(), callback);
    // Waits for the first refused start and for the latest wake lock to be released, showing the
    // failed cycle ended.
    waitUntil(() -> RefusingBluetoothAdapter.refusals.get() == 1
        && !ShadowPowerManager.getLatestWakeLock().isHeld());
    // A second start must begin a new cycle despite the first failure; a second refusal proves the
    // LE scan was tried again.
    scanner.startScan(appleFilter(), new ScanSettings.Builder().build(), callback);
    waitUntil(() -> RefusingBluetoothAdapter.refusals.get() == 2);

    assertEquals(2, RefusingBluetoothAdapter.refusals.get());
    waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  /** An adapter whose LE scan fails to start, as it does without the scan permission. */
  @Implements(BluetoothAdapter.class)
  public static class RefusingBluetoothAdapter extends ShadowBluetoothAdapter {
    /**
     * Counts each attempt to start the LE scan; the test's polling loop reads it.
     */
    static final AtomicInteger refusals = new AtomicInteger();

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
      refusals.incrementAndGet();
      // The start fails with SecurityException, the way a missing scan permission makes it fail.
      throw new SecurityException("No permission to scan");
    }
  }

  private static void waitUntil(BooleanSupplier condition) throws Exception {
    // Polls up to 100 times, 20 ms apart, about two seconds; on timeout it returns without
    // failing, leaving the asserts that follow to catch it.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
  }

  private static List<ScanFilter> appleFilter() {
    return Collections.singletonList(new ScanFilter.Builder()
        .setManufacturerData(0x004c, new byte[] {0x02, 0x15}, new byte[] {-1, -1}).build());
  }

  private static ScanResult result(String address, int company) {
    // Flags structure, then a 7-byte manufacturer structure: type 0xff, company low byte first,
    // 0x02 0x15 to match the filter, and two more bytes.
    byte[] advertisement = {0x02, 0x01, 0x06, 0x07, (byte) 0xff, (byte) company,
        (byte) (company >> 8), 0x02, 0x15, 0x01, 0x02};
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    return new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60,
        android.os.SystemClock.elapsedRealtimeNanos());
  }
}
