/*
 * Sends batches of network requests to a server while a small connection state machine
 * (DISCONNECTED, IDLE, RUNNING, ERROR, USER_AUTH_FAIL) decides whether they may go out.
 * sendRequests moves the state to RUNNING, fetches an auth token if none is cached, and hands a
 * NetworkTask to the network pool; the task retries the HTTP call and asks for RUNNING again
 * before each attempt. Timed moves (idle timeout to DISCONNECTED, error backoff, auth-fail hold)
 * run on the state executor, and the one currently tracked sits in pendingStateTransition.
 * Connectivity and auth-token listeners are registered when leaving DISCONNECTED and removed on
 * entering it, and they feed transitions back through scheduleTransition. State and last change
 * time can be saved to and restored from a Memento, so an auth-fail hold can outlive the instance.
 */
package com.google.android.apps.cultural.network;

import android.util.Log;

import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.common.CulturalAccount;
import com.google.android.apps.cultural.util.CulturalExecutors;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.RealtimeSource;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Atomics;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protos.micro.cultural;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The NetworkController builds network requests and sends them.
 *
 * <p>Instances of this class run in two main threads:
 *
 * <p>1) The executor thread used by the service making the requests, which calls this class to
 * synchronously make new requests.
 *
 * <p>2) The stateExecutor thread that is responsible for managing the state changes, as it listens
 * to changes in the connectivity and authentication states.
 *
 */
public class NetworkController implements NetworkSender {
  /**
   * Returned by Memento.getStateNameKey and getLastChangedTimeMillisKey as the names under which a
   * saved Memento's two values are stored.
   */
  static final String KEY_NETWORK_STATE = "net_state";
  static final String KEY_LAST_STATE_CHANGE_TIME_MS = "net_last_state_change_time_ms";

  private static final String TAG = "ci.NetworkController";
  private static final boolean DEBUG = false;

  private static final boolean DEBUG_LATENCY = false;

  // Report latency for every 'REPORT_LATENCY_REQUEST_INTERVAL' number of requests.
  private static final int REPORT_LATENCY_REQUEST_INTERVAL = 5;

  /** Time to wait for an auth failure to expire. */
  private static final long AUTH_FAIL_HOLD_TIME_MILLIS = 30 * 1000;

  /**
   * These states represent the state the network is in. Instead of doing a standard state machine,
   * some state transitions are scheduled to enable timeouts. For example, when going from
   * IDLE to DISCONNECTED, this transition will be scheduled to happen X milliseconds after the
   * current time.
   */
  enum NetworkState {
    /** not connected to server */
    DISCONNECTED,
    /** connected to server, but no requests in process */
    IDLE,
    /** making requests to server */
    RUNNING,
    /** error occured, will disconnect and retry later */
    ERROR,
    /** google account issue */
    USER_AUTH_FAIL,
    /** app authentication issue */
    APP_AUTH_FAIL
  }

  /**
   * Runs every scheduled and submitted transition; changeStateTo checks that it runs in the
   * network or network scheduler thread group.
   */
  private final ListeningScheduledExecutorService stateExecutor;
  /**
   * Runs each NetworkTask that sendRequests creates, so the HTTP work happens off the state
   * thread.
   */
  private final ListeningExecutorService networkPoolExecutor;
  private final URL baseUrl;

  /** State managed by stateExecutor for all transitions. */
  private NetworkState state = NetworkState.DISCONNECTED;

  private final CorePreferences corePreferences;
  private final RealtimeSource realtimeSource;

  private CulturalAccount culturalAccount;

  /**
   * Asked for a fresh AuthTokenState and ConnectivityState each time the controller leaves
   * DISCONNECTED, and for HTTP handlers by each new connection.
   */
  private final Supplier<AuthTokenState> authTokenStateSupplier;
  private final Supplier<ConnectivityState> connectivityStateSupplier;
  private final Supplier<HttpHandler> httpHandlerSupplier;
  private MobileHeadersFactory mobileHeadersFactory;

  /**
   * Non-null only between networkStarting and networkStopping, which is how networkStopping knows
   * what to deregister.
   */
  private AuthTokenState authTokenState;
  private ConnectivityState connectivityState;

  /**
   * Authentication token sent with all requests.
   */
  private AtomicReference<String> authToken = Atomics.newReference(null);

  /**
   * Created once in the constructor and reused, so the same listener object is registered and
   * later deregistered on each cycle.
   */
  private AuthTokenState.Listener authTokenStateListener;
  private ConnectivityState.Listener connectivityStateListener;

  /** Base backoff value for all errors from this network obj*/
  private ExponentialBackoff errorBackoff;
  /**
   * Built once here, then passed to mobileHeadersFactory.update on each reconnect and used for the
   * header request of every send.
   */
  private cultural.mobile.Device deviceHeader;

  /** Used to calculate when in auth fail state whether the hold time has expired. */
  private long lastStateChangeTimeMillis;

  private final LatencyTracker latencyTracker;
  private int latencyReportCounter;
  /**
   * The single scheduled transition that later changes can cancel; a new schedule or any real
   * state change cancels it first.
   */
  private ScheduledFuture<Void> pendingStateTransition;

  /**
   * Requires non-null URL, executor, account, suppliers and headers factory, then builds the
   * listeners, error backoff and device header once for the controller's lifetime.
   */
  public NetworkController(
      URL baseUrl,
      ListeningScheduledExecutorService executor,
      ListeningExecutorService networkPoolExecutor,
      CorePreferences corePreferences,
      CulturalAccount culturalAccount,
      RealtimeSource realtimeSource,
      Supplier<AuthTokenState> authTokenStateSupplier,
      Supplier<ConnectivityState> connectivityStateSupplier,
      Supplier<HttpHandler> httpHandlerSupplier,
      MobileHeadersFactory mobileHeadersFactory) {
    Preconditions.checkNotNull(baseUrl, "baseUrl cannot be null");
    Preconditions.checkNotNull(executor, "executor cannot be null");
    Preconditions.checkNotNull(culturalAccount, "account cannot be null");
    Preconditions.checkNotNull(authTokenStateSupplier, "auth change supplier cannot be null");
    Preconditions.checkNotNull(
        connectivityStateSupplier, "connectivity change event supplier cannot be null");
    Preconditions.checkNotNull(httpHandlerSupplier, "http handler supplier cannot be null");
    Preconditions.checkNotNull(mobileHeadersFactory, "mobile headers factory cannot be null");
    this.baseUrl = baseUrl;
    this.stateExecutor = executor;
    this.networkPoolExecutor = networkPoolExecutor;
    this.corePreferences = corePreferences;
    this.culturalAccount = culturalAccount;
    this.realtimeSource = realtimeSource;
    this.authTokenStateSupplier = authTokenStateSupplier;
    this.connectivityStateSupplier = connectivityStateSupplier;
    this.httpHandlerSupplier = httpHandlerSupplier;
    this.mobileHeadersFactory = mobileHeadersFactory;
    this.authTokenStateListener = new AuthTokenStateListener(this);
    this.connectivityStateListener =
        new ConnectivityStateListener(this, mobileHeadersFactory);
    // Initial and maximum delays come from preferences; each ERROR entry uses getNextDelay, and
    // the backoff is reset when RUNNING is requested while already RUNNING.
    this.errorBackoff =
        new ExponentialBackoff(
            corePreferences.getNetworkInitialBackoff(), corePreferences.getNetworkMaxBackoff());
    this.deviceHeader = mobileHeadersFactory.createDevice();
    // Stamped now so a Memento saved before any transition still carries a base time for the
    // auth-fail hold.
    this.lastStateChangeTimeMillis = realtimeSource.elapsedRealtime();
    this.latencyTracker = null;
  }

  /**
   * Drops the cached token without any condition and passes the dropped value to the account; the
   * next sendRequests finds no token and fetches a new one, and no auth-fail state is entered.
   */
  public synchronized void invalidateToken() {
    SharedExtraPreconditions.checkProviderThread();
    Log.i(TAG, "#invalidateToken");
    culturalAccount.invalidate(authToken.getAndSet(null));
  }

  /**
   * compareAndSet means only the first caller holding the current token acts: if two tasks both
   * failed with token T, the first clears it and starts the hold, and the second finds null
   * instead of T and does nothing.
   */
  public synchronized void invalidateToken(String authToken) {
    SharedExtraPreconditions.checkNetworkPoolThread();
    if (this.authToken.compareAndSet(authToken, null)) {
      Log.i(TAG, "#invalidateToken with token");
      culturalAccount.invalidate(authToken);
      scheduleChangeStateToAuthFail(AUTH_FAIL_HOLD_TIME_MILLIS);
    }
  }

  /** Returns a new network connection. */
  NetworkConnection getConnection() {
    // The connection receives the token string current at this moment, matching the token the task
    // uses for invalidation.
    NetworkConnection connection =
        new NetworkConnection(baseUrl, authToken.get(), httpHandlerSupplier, corePreferences);
    return connection;
  }

  private synchronized void trackLatency(NetworkResponse response) {
  }

  /**
   * Called only on the DISCONNECTED to RUNNING move, so listeners are watched only while the
   * controller is active.
   */
  private void networkStarting() {
    authTokenState = authTokenStateSupplier.get();
    authTokenState.registerListener(authTokenStateListener);
    connectivityState = connectivityStateSupplier.get();
    connectivityState.registerListener(connectivityStateListener);
  }

  /**
   * The null checks let this run again after DISCONNECTED has already stopped everything, as
   * shutdown does.
   */
  private void networkStopping() {
    if (connectivityState != null) {
      connectivityState.deregisterListener(connectivityStateListener);
      connectivityState = null;
    }
    if (authTokenState != null) {
      authTokenState.deregisterListener(authTokenStateListener);
      authTokenState = null;
    }
  }

  /**
   * fromState is compared when the job runs, not when it is submitted, so a stale event whose
   * state has since moved on is ignored; this job is not tracked in pendingStateTransition and is
   * never cancelled.
   */
  void scheduleTransition(final NetworkState fromState, final NetworkState toState) {
    stateExecutor.submit(
        new Runnable() {
          @Override
          public void run() {
            performTransition(fromState, toState);
          }
        });
  }

  /**
   * Replaces any pending transition; delay is in milliseconds, for example entering IDLE schedules
   * DISCONNECTED after the preference's idle timeout.
   */
  synchronized void scheduleChangeStateTo(NetworkState newState, long delay) {
    cancelPendingTransition();
    pendingStateTransition =
        stateExecutor.schedule(
            new ScheduledStateChangeCallable(newState), delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs a callable at once that enters newState and only then schedules nextState after delay, so
   * the pending slot ends up holding the exit to nextState.
   */
  synchronized void scheduleChangeStateTo(
      NetworkState newState, NetworkState nextState, long delay) {
    cancelPendingTransition();
    pendingStateTransition =
        stateExecutor.schedule(
            new ScheduledNextStateChangeCallable(newState, nextState, delay),
            0L,
            TimeUnit.MILLISECONDS);
  }

  /**
   * Performs the state transition atomically. If 'fromState' is not null and does not match our
   * current state, then we do nothing.
   */
  synchronized void performTransition(NetworkState fromState, NetworkState toState) {
    // A null fromState makes the move unconditional, which a connectivity loss uses to disconnect
    // from any state.
    if (fromState == null || state == fromState) {
      changeStateTo(toState);
    }
  }

  /**
   * Returns the resulting state, which callers such as NetworkTask compare to see whether the
   * requested state was actually reached.
   */
  synchronized NetworkState changeStateTo(NetworkState newState) {
    SharedExtraPreconditions.checkThreadGroupName(CulturalExecutors.NETWORK_THREAD_GROUP,
        CulturalExecutors.NETWORK_SCHEDULER_THREAD_GROUP);

    // Re-requesting the current state keeps the pending timer and the timestamp; RUNNING to
    // RUNNING also resets the backoff, as each request or retry while running does.
    if (state == newState) {
      if (newState == NetworkState.RUNNING) {
        errorBackoff.reset();
      }
      return state;
    }

    // ERROR and USER_AUTH_FAIL are left only by their own scheduled transition, so a RUNNING
    // request leaves the state and the pending exit as they are.
    if (newState == NetworkState.RUNNING
        && (state == NetworkState.ERROR || state == NetworkState.USER_AUTH_FAIL)) {
      return state;
    }

    // Every real change cancels the old timer, so for example IDLE to RUNNING stops the idle
    // disconnect, and records the time for the Memento.
    cancelPendingTransition();
    lastStateChangeTimeMillis = realtimeSource.elapsedRealtime();

    switch (newState) {
      case DISCONNECTED:
        // Entering DISCONNECTED deregisters the listeners; leaving it for RUNNING registers fresh
        // ones.
        networkStopping();
        state = NetworkState.DISCONNECTED;
        break;
      case IDLE:
        state = NetworkState.IDLE;
        scheduleChangeStateTo(NetworkState.DISCONNECTED, corePreferences.getNetworkIdleTimeout());
        break;
      case RUNNING:
        // Equal, ERROR and USER_AUTH_FAIL origins returned above, so only DISCONNECTED, IDLE and
        // APP_AUTH_FAIL reach this inner switch.
        switch (state) {
          case DISCONNECTED:
            networkStarting();
            state = NetworkState.RUNNING;
            break;
          case IDLE:
            state = NetworkState.RUNNING;
            break;
          default:
            Log.e(TAG,
                String.format("Unexpected transition from %s -> %s", state, newState));
            state = NetworkState.ERROR;
        }
        break;
      case ERROR:
        state = NetworkState.ERROR;
        // Each ERROR entry takes the next backoff delay before DISCONNECTED, after which a new
        // request can start the network again.
        scheduleChangeStateTo(NetworkState.DISCONNECTED, errorBackoff.getNextDelay());
        break;
      case USER_AUTH_FAIL:
        // Nothing is scheduled here; the exit to IDLE comes from the two-step callable, the token
        // listener or scheduleCancelAuthFailState.
        state = NetworkState.USER_AUTH_FAIL;
        break;
      // Requests for APP_AUTH_FAIL land here and are treated as an error with backoff.
      default:
        Log.e(TAG,
            String.format("Unexpected transition from %s -> %s", state, newState));
        state = NetworkState.ERROR;
        scheduleChangeStateTo(NetworkState.DISCONNECTED, errorBackoff.getNextDelay());
        break;
    }

    return state;
  }

  private synchronized void cancelPendingTransition() {
    if (pendingStateTransition != null) {
      // cancel(false) does not interrupt a transition already running, so one in progress
      // completes its change.
      pendingStateTransition.cancel(false);
      pendingStateTransition = null;
    }
  }

  /** Changes to the given state when run. */
  private class ScheduledStateChangeCallable implements Callable<Void> {
    private final NetworkState newState;

    public ScheduledStateChangeCallable(NetworkState newState) {
      this.newState = Preconditions.checkNotNull(newState);
    }

    @Override
    public Void call() throws Exception {
      changeStateTo(newState);
      return null;
    }
  }

  /** Changes to the given state, then schedules the change to the next state after a delay. */
  private class ScheduledNextStateChangeCallable implements Callable<Void> {
    private final NetworkState newState;
    private final NetworkState nextState;
    private final long delay;

    public ScheduledNextStateChangeCallable(
        NetworkState newState, NetworkState nextState, long delay) {
      this.newState = Preconditions.checkNotNull(newState);
      this.nextState = Preconditions.checkNotNull(nextState);
      this.delay = delay;
    }

    @Override
    public Void call() throws Exception {
      // Entering newState first matters: changeStateTo cancels the pending transition, so
      // scheduling nextState before it would cancel the exit just scheduled.
      changeStateTo(newState);
      scheduleChangeStateTo(nextState, delay);
      return null;
    }
  }

  /**
   * For example, with AUTH_FAIL_HOLD_TIME_MILLIS the state becomes USER_AUTH_FAIL at once and
   * returns to IDLE 30000 ms later unless something replaces that exit.
   */
  public void scheduleChangeStateToAuthFail(long timeoutMillis) {
    Log.i(TAG, "#changeStateToAuthFail");
    // Enters the auth fail state and leaves it to IDLE after the timeout.
    scheduleChangeStateTo(NetworkState.USER_AUTH_FAIL, NetworkState.IDLE, timeoutMillis);
  }

  /**
   * Acts only while in USER_AUTH_FAIL, replacing the timed exit with an immediate move to IDLE.
   */
  public void scheduleCancelAuthFailState() {
    Log.i(TAG, "#exitAuthFailState in state: " + state);
    if (state == NetworkState.USER_AUTH_FAIL) {
      scheduleChangeStateTo(NetworkState.IDLE, 0L);
    }
  }

  /**
   * Synchronized, so concurrent senders queue behind each other, including behind the blocking
   * token fetch.
   */
  @Override
  public synchronized ListenableFuture<NetworkResponse> sendRequests(
      Collection<NetworkRequest> networkRequests,
      Collection<SettableFuture<NetworkResponse>> networkResponses) {
    Preconditions.checkNotNull(networkRequests, "Request cannot be null");
    ExtraPreconditions.checkNotMainThread();

    // During the auth-fail hold every send gets a 401 ERROR response at once; the caller's
    // response futures are left untouched.
    if (state == NetworkState.USER_AUTH_FAIL) {
      return Futures.immediateFuture(
          new NetworkResponse(NetworkResponse.NetworkResponseStatus.ERROR, 401));
    }

    // If the state is ERROR this leaves it unchanged and the send still goes ahead; the task's
    // first attempt then sees ERROR and returns NOT_CONNECTED.
    changeStateTo(NetworkState.RUNNING);

    // Fetch token if it's not set.
    if (authToken.get() == null) {
      try {
        // Blocks on the account's token future, which is why the main thread is rejected above.
        authToken.set(culturalAccount.getAuthToken().get());
      } catch (InterruptedException e) {
        Log.e(TAG, "Interrupted while getting token.", e);
        // Every caller future fails with the same exception, so no waiter is left hanging.
        for (SettableFuture<?> response : networkResponses) {
          response.setException(e);
        }
        // Restores the interrupt flag that catching InterruptedException cleared, so the caller's
        // thread can still see it.
        Thread.currentThread().interrupt();
        return Futures.immediateFailedFuture(e);
      } catch (ExecutionException e) {
        Log.w(TAG, "Exception while getting token.", e);
        for (SettableFuture<?> response : networkResponses) {
          response.setException(e);
        }
        // An auth failure becomes a 401 response rather than a failed future, and the hold makes
        // sends for the next 30 seconds short-circuit instead of asking for a token again.
        if (e.getCause() instanceof GoogleAuthException) {
          // Schedule a transition to auth fail state, to avoid repeatedly asking for a token
          scheduleChangeStateToAuthFail(AUTH_FAIL_HOLD_TIME_MILLIS);
          return Futures.immediateFuture(
              new NetworkResponse(
                  NetworkResponse.NetworkResponseStatus.ERROR,
                  e.getCause(),
                  401));
        }
        return Futures.immediateFailedFuture(e);
      }
    }

    // The header request is rebuilt from the current device header on every send.
    cultural.mobile.MobileRequest mobileRequest = mobileHeadersFactory.getMobileRequest(deviceHeader);
    NetworkRequest headerRequest = new NetworkRequest(mobileRequest);

    // The task captures the token used now, so a later invalidateToken(token) only clears it if no
    // newer token replaced it.
    NetworkTask task =
        new NetworkTask(
            this,
            getConnection(),
            headerRequest,
            networkRequests,
            networkResponses,
            corePreferences.getNetworkRetryCount(),
            authToken.get());
    return networkPoolExecutor.submit(task);
  }

  @Override
  public cultural.mobile.Device getDeviceHeader() {
    return this.deviceHeader;
  }

  public void shutdown() {
    ExtraPreconditions.checkMainThread();
    networkStopping();
    stateExecutor.shutdown();
    networkPoolExecutor.shutdown();
  }

  /**
   * Captures the state name and its change time; restoreStateFromMemento acts on them only for
   * USER_AUTH_FAIL.
   */
  public synchronized Memento saveStateToMemento() {
    return new Memento(state.name(), lastStateChangeTimeMillis);
  }

  public synchronized boolean restoreStateFromMemento(Memento memento) {
    if (memento == null) {
      return false;
    }
    try {
      NetworkState restoreState = NetworkState.valueOf(memento.getStateNameValue());
      long restoreLastStateChangeTimeMillis = memento.getLastChangedTimeMillisValue();
      // Example: saved at 100000 ms of elapsed time and restored at 110000 ms gives 100000 + 30000
      // - 110000 = 20000 ms of hold left.
      long timeRemainingMillis =
          (restoreLastStateChangeTimeMillis + AUTH_FAIL_HOLD_TIME_MILLIS)
              - realtimeSource.elapsedRealtime();
      // Only an unexpired auth-fail hold is restored, for the time left and then to IDLE; any
      // other state returns false and changes nothing.
      if (restoreState == NetworkState.USER_AUTH_FAIL && timeRemainingMillis > 0) {
        Log.i(
            TAG,
            new StringBuilder(67)
                .append("Net state restored for AUTH_FILE timeout left: ")
                .append(timeRemainingMillis)
                .toString());
        scheduleChangeStateToAuthFail(timeRemainingMillis);
        return true;
      }
    } catch (RuntimeException badState) {
      Log.w(TAG, "Invalid network state in memento, not restoring");
    }
    return false;
  }

  /**
   * A callable that actually performs all the heavy network/connection work. It reports back the
   * corresponding completions back to 'network responses'.
   */
  static class NetworkTask implements Callable<NetworkResponse> {
    private final NetworkController controller;
    private final NetworkConnection connection;
    private final NetworkRequest headerRequest;
    private final Collection<NetworkRequest> requests;
    private final Collection<SettableFuture<NetworkResponse>> responses;
    private final int retryCount;
    private final String authToken;

    public NetworkTask(
        NetworkController controller,
        NetworkConnection connection,
        NetworkRequest headerRequest,
        Collection<NetworkRequest> requests,
        Collection<SettableFuture<NetworkResponse>> responses,
        int retryCount,
        String authToken) {
      this.controller = controller;
      this.connection = connection;
      this.headerRequest = headerRequest;
      // Copies taken with Guava, so later changes to the caller's collections do not reach the
      // running task.
      this.requests = Lists.newLinkedList(requests);
      this.responses = Lists.newLinkedList(responses);
      this.retryCount = retryCount;
      this.authToken = authToken;
    }

    @Override
    public NetworkResponse call() throws Exception {
      SharedExtraPreconditions.checkNetworkPoolThread();

      // Returned unchanged when retryCount is zero or negative, since the loop then makes no
      // attempt.
      NetworkResponse response = new NetworkResponse(NetworkResponse.NetworkResponseStatus.ERROR, 500);
      for (int retryAttempt = 0; retryAttempt < retryCount; retryAttempt++) {
        // Each attempt re-asks for RUNNING; once a scheduled ERROR or auth-fail has taken effect,
        // the state is not RUNNING and the task stops with NOT_CONNECTED.
        NetworkState currentState = controller.changeStateTo(NetworkState.RUNNING);
        if (currentState != NetworkState.RUNNING) {
          response = new NetworkResponse(NetworkResponse.NetworkResponseStatus.NOT_CONNECTED, 500);
          break;
        }

        response = connection.makeHttpRequest(headerRequest, requests, responses);

        if (response.timings != null) {
          controller.trackLatency(response);
        }
        // A failed authentication clears this task's token and starts the hold, but the loop still
        // continues to the next attempt.
        if (!response.isAuthenticationSuccesful()) {
          Log.i(TAG, "Application authentication failed need to reauth");
          // Since we can't reuse the token we know, try to fetch a new token.
          controller.invalidateToken(authToken);
        }

        // An obsolete app version or a success ends the retries; otherwise the last response is
        // returned after retryCount attempts.
        if (response.isAppVersionObsolete()) {
          Log.w(TAG, "Server indicates app version is obsolete / unsupported");
          break;
        }
        if (response.isSuccess()) {
          break;
        }
      }
      return response;
    }
  }

  private static class AuthTokenStateListener implements AuthTokenState.Listener {
    private final NetworkController controller;

    public AuthTokenStateListener(NetworkController controller) {
      this.controller = Preconditions.checkNotNull(controller);
    }

    @Override
    public void onAuthTokenRefresh() {
      // A refreshed token ends the auth-fail hold early, but only if the state is still
      // USER_AUTH_FAIL when the job runs.
      controller.scheduleTransition(NetworkState.USER_AUTH_FAIL, NetworkState.IDLE);
    }
  }

  static class ConnectivityStateListener implements ConnectivityState.Listener {
    private final NetworkController controller;
    private final MobileHeadersFactory mobileHeadersFactory;

    public ConnectivityStateListener(NetworkController controller, MobileHeadersFactory mobileHeadersFactory) {
      this.controller = Preconditions.checkNotNull(controller);
      this.mobileHeadersFactory = Preconditions.checkNotNull(mobileHeadersFactory);
    }

    @Override
    public void onConnectivityStateChange(boolean connected) {
      // Losing connectivity disconnects from any state; regaining it moves only DISCONNECTED to
      // IDLE and refreshes the device header.
      if (!connected) {
        controller.scheduleTransition(null, NetworkState.DISCONNECTED);
      } else {
        controller.scheduleTransition(NetworkState.DISCONNECTED, NetworkState.IDLE);
        mobileHeadersFactory.update(controller.getDeviceHeader());
      }
    }
  }

  /** Memento used to persist network controller state */
  public static class Memento {
    private final String stateNameValue;
    private final long lastChangedTimeMillisValue;

    public Memento(String stateNameValue, long lastChangedTimeMillisValue) {
      this.stateNameValue = Preconditions.checkNotNull(stateNameValue);
      this.lastChangedTimeMillisValue = lastChangedTimeMillisValue;
    }

    /**
     * The key getters are static, so code can read the storage keys without having a Memento.
     */
    public static String getStateNameKey() {
      return KEY_NETWORK_STATE;
    }

    public String getStateNameValue() {
      return stateNameValue;
    }

    public static String getLastChangedTimeMillisKey() {
      return KEY_LAST_STATE_CHANGE_TIME_MS;
    }

    public long getLastChangedTimeMillisValue() {
      return lastChangedTimeMillisValue;
    }
  }
}
