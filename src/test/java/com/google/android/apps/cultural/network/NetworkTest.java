/*
 * Exercises the network layer against a stub content server: the exhibit list request, refusal of
 * an obsolete app version, retries after server errors, delivery of stored client logs, and a
 * tour's log reaching the server. The helpers wire NetworkController, ResourceRequestBatcher,
 * NetworkSourcer and LogSender together by hand, the way the background service joins them, so a
 * test can point them at any URL or swap the HTTP handler supplier. Tests that restart the server
 * reassign the field, so tearDown stops the one that is running.
 */
package com.google.android.apps.cultural.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.google.android.apps.cultural.TestHost;
import com.google.android.apps.cultural.activity.ExhibitActivity;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.content.sourcer.NetworkRequestQueue;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.io.AndroidFileHelper;
import com.google.android.apps.cultural.logging.AndroidMobileClientLogDecorator;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.android.apps.cultural.util.ClockUtil;
import com.google.android.apps.cultural.util.CulturalExecutors;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protos.micro.cultural;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

  private ContentServer server;
  private CulturalApplication app;

  @Before
  public void setUp() throws Exception {
    app = (CulturalApplication) RuntimeEnvironment.getApplication();
    server = TestHost.startContentServer();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void exhibitListComesFromTheServer() throws Exception {
    BackgroundService service = TestHost.createBackgroundService();

    ExhibitListData list =
        TestHost.onProviderThread(() -> service.getExhibitList(null));

    List<String> ids = new ArrayList<>();
    for (ExhibitListItemData item : list.getItems()) {
      ids.add(item.getExhibitId());
    }
    // The ids must come back in this exact order, not just as the same set.
    assertEquals(ImmutableList.of("impressionists", "portraits", "gardens"), ids);
  }

  @Test
  public void obsoleteVersionFailsTheRequest() throws Exception {
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    // With version code 2 installed, the request must fail, and the ObsoleteAppVersionException is
    // read from the ExecutionException's cause.
    info.versionCode = 2;
    shadowOf(app.getPackageManager()).installPackage(info);
    BackgroundService service = TestHost.createBackgroundService();

    try {
      TestHost.onProviderThread(() -> service.getExhibitList(null));
      fail();
    } catch (ExecutionException e) {
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ObsoleteAppVersionException);
    }
  }

  @Test
  public void serverErrorIsRetriedThenReported() throws Exception {
    // With one failing exchange the controller retries once, so the supplier hands out two
    // handlers and the second succeeds.
    FailingHandlers handlers = new FailingHandlers(1);
    NetworkResponse recovered = send(controller(server.getBaseUrl(), handlers));
    assertTrue(recovered.isSuccess());
    assertEquals(2, handlers.attempts);

    // When every exchange fails, the number of attempts equals the retry count from preferences,
    // and the last 500 status comes back in the response.
    FailingHandlers alwaysFailing = new FailingHandlers(Integer.MAX_VALUE);
    NetworkResponse failed = send(controller(server.getBaseUrl(), alwaysFailing));
    assertFalse(failed.isSuccess());
    assertEquals(500, failed.httpStatusCode);
    assertEquals(AndroidPreferences.get(app).getNetworkRetryCount(), alwaysFailing.attempts);
  }

  @Test
  public void logSenderDeliversAStoredLog() throws Exception {
    // The URL is kept after the server stops, so the first sender cannot deliver and its log must
    // stay behind in the app's files.
    String deadUrl = server.getBaseUrl();
    server.stop();
    LogSender offline = logSender(deadUrl);
    cultural.logs.MobileClientLog log =
        new cultural.logs.MobileClientLog().addEvent(new cultural.logs.Event().setEventType(4));
    offline.sendLogs(log).get(10, TimeUnit.SECONDS);

    // A new server on a new URL: passing null sends nothing new, so the one received log is the
    // stored one, and the empty file list shows it was removed after delivery.
    server = TestHost.startContentServer();
    logSender(server.getBaseUrl()).sendLogs(null).get(10, TimeUnit.SECONDS);

    List<cultural.logs.MobileClientLog> received = server.getReceivedLogs();
    assertEquals(1, received.size());
    // The delivered log carries the install id from preferences, which the decorator was given.
    assertEquals(AndroidPreferences.get(app).getInstallId(), received.get(0).getInstallId());
    assertEquals(0, app.fileList().length);
  }

  @Test
  public void aToursLogReachesTheServer() throws Exception {
    TestHost.createBackgroundService();
    // Building the activity with setup takes it through its lifecycle, and the tour's events
    // gather in CulturalEasyTracker, which the next statement drains and clears.
    Robolectric.buildActivity(ExhibitActivity.class,
        ExhibitActivity.createIntent(app, "impressionists", "v7", false, null)).setup();

    logSender(server.getBaseUrl())
        .sendLogs(CulturalEasyTracker.getInstance().getMobileClientLogsAndClear())
        .get(10, TimeUnit.SECONDS);

    assertEquals(1, server.getReceivedLogs().size());
  }

  /** The network layer as the background service joins it. */
  private NetworkController controller(String url, Supplier<HttpHandler> handlers)
      throws Exception {
    AndroidPreferences preferences = AndroidPreferences.get(app);
    // The arguments follow the constructor: base URL, scheduler, a two-thread pool, preferences,
    // account, realtime clock, auth and connectivity state, the handler supplier under test, and
    // the headers factory.
    return new NetworkController(new URL(url), CulturalExecutors.createNetworkSchedulerExecutor(),
        CulturalExecutors.createNetworkThreadPoolExecutor(2), preferences,
        app.getAccount(), ClockUtil.getSystemRealtimeSource(),
        new AndroidAuthTokenState.Supplier(app), new AndroidConnectivityState.Supplier(app),
        handlers, new AndroidMobileHeadersFactory(app, preferences, app));
  }

  private LogSender logSender(String url) throws Exception {
    AndroidPreferences preferences = AndroidPreferences.get(app);
    NetworkRequestQueue queue = new NetworkRequestQueue();
    // The batcher is created only to connect this queue to the controller; its return value is not
    // kept.
    ResourceRequestBatcher.create(CulturalExecutors.createNetworkThreadPoolExecutor(2),
        controller(url, new AndroidHttpHandler.Supplier()), queue, preferences);
    return new LogSender(
        new NetworkSourcer(queue, app.getProviderExecutor(), Prioritized.Priority.UI),
        new AndroidMobileClientLogDecorator(app, preferences.getInstallId(), 1),
        new AndroidFileHelper(app));
  }

  /** Sends one user-information request, off the main thread as the app does. */
  private static NetworkResponse send(NetworkController controller) throws Exception {
    cultural.mobile.MobileRequest request = new cultural.mobile.MobileRequest().setBody(
        new cultural.mobile.MobileRequest.RequestBody().setGetUserInformation(
            new cultural.mobile.GetUserInformationRequest()));
    // The submitted future yields what sendRequests returns, itself a future, which is then
    // awaited for up to ten seconds.
    SettableFuture<NetworkResponse> response = SettableFuture.create();
    return CulturalExecutors.createNetworkThreadPoolExecutor(1).submit(() -> controller.sendRequests(
        ImmutableList.of(new NetworkRequest(request)), ImmutableList.of(response)))
        .get().get(10, TimeUnit.SECONDS);
  }

  /** Handlers whose first exchanges get an HTTP 500, and later ones go to the server. */
  private static class FailingHandlers implements Supplier<HttpHandler> {
    /**
     * The number of leading get() calls whose handlers fail; attempts counts every get() call, one
     * per exchange.
     */
    private final int failures;
    int attempts;

    FailingHandlers(int failures) {
      this.failures = failures;
    }

    @Override
    public HttpHandler get() {
      final HttpHandler real = new AndroidHttpHandler.Supplier().get();
      // Post-increment: with failures = 1, the first call checks 0 < 1 and fails, the second
      // checks 1 < 1 and goes through, and attempts ends at 2.
      final boolean fails = attempts++ < failures;
      return new HttpHandler() {
        @Override
        public void open(URL url, String uniqueId) throws IOException {
          real.open(url, uniqueId);
        }

        @Override
        public DataInputStream post(String authToken, int connectTimeout, int readTimeout,
            byte[] data) throws IOException {
          // A failing handler posts nothing and reports 500, but it still opens and closes the
          // real connection.
          return fails ? null : real.post(authToken, connectTimeout, readTimeout, data);
        }

        @Override
        public int getStatusCode() throws IOException {
          return fails ? 500 : real.getStatusCode();
        }

        @Override
        public void close() {
          real.close();
        }
      };
    }
  }
}
