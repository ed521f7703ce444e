/*
 * Sends one batched request over HTTP and fans the decoded replies out to per-request futures.
 * makeHttpRequest stamps a fresh request id, serializes the header plus each request as
 * length-prefixed protos, and posts them through an HttpHandler taken from the supplier. It then
 * reads a length-prefixed response header followed by one body per future. The header's global
 * code decides whether futures get their own bodies or a shared error. The method returns a
 * separate NetworkResponse, either with timings or as an error built by
 * NetworkConnectionErrorResponses. The request id and payload counter are instance fields
 * rewritten on each call.
 */
package com.google.android.apps.cultural.network;

import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protos.micro.cultural.mobile.MobileResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Facility that handles one HTTP connection to the server. */
public class NetworkConnection {
  private static final String TAG = "ci.NetworkConnection";
  private static final boolean DEBUG = false;
  /**
   * UNIQUE_ID is generated once per process and COUNTER is shared by all instances, so the ids
   * built from them in getUniqueId differ between requests within a run.
   */
  private static final String UNIQUE_ID = UUID.randomUUID().toString();
  private static final AtomicInteger COUNTER = new AtomicInteger(0);
  final URL url;
  private final String authToken;
  private final CorePreferences corePreferences;
  /**
   * Assigned at the start of each makeHttpRequest call and used by that call's handler open,
   * timings and error responses.
   */
  String uniqueId;
  /**
   * Sum of the length prefixes of every proto read in the current call. It is reset to 0 per call
   * and reported with the latency on success.
   */
  private int responsePayload;

  private Supplier<HttpHandler> httpHandlerSupplier;

  public NetworkConnection(
      URL url,
      String authToken,
      Supplier<HttpHandler> httpHandlerSupplier,
      CorePreferences corePreferences) {
    this.url = Preconditions.checkNotNull(url);
    this.authToken = authToken;
    this.httpHandlerSupplier = Preconditions.checkNotNull(httpHandlerSupplier);
    this.corePreferences = Preconditions.checkNotNull(corePreferences);
  }

  /**
   * A new handler is taken from the supplier on each call and opened with the current uniqueId, so
   * uniqueId must be assigned first, as makeHttpRequest does.
   */
  HttpHandler openConnection() throws IOException {
    HttpHandler httpHandler = httpHandlerSupplier.get();
    httpHandler.open(url, uniqueId);
    return httpHandler;
  }

  /** Checks if the response contains a successful response. */
  private boolean isSuccessful(MobileResponse mobileResponse) {
    // Only a header with global code 1 counts as success. A response without a header fails both
    // this check and isObsolete.
    return mobileResponse.hasHeader()
        && mobileResponse.getHeader().getGlobalResponseCode() == 1;
  }

  /** Checks if the response contains an obsolete response. */
  private boolean isObsolete(MobileResponse mobileResponse) {
    return mobileResponse.hasHeader()
        && mobileResponse.getHeader().getGlobalResponseCode() == 2;
  }

  /** Makes request over HTTP and propagates success/error to the response futures. */
  public NetworkResponse makeHttpRequest(
      NetworkRequest requestHeader,
      Collection<NetworkRequest> requests,
      Collection<SettableFuture<NetworkResponse>> responseFutures) {
    SharedExtraPreconditions.checkNetworkPoolThread();

    // The id and payload counter are reset before any I/O, so a reused instance does not carry
    // values over from its previous request.
    this.uniqueId = getUniqueId();
    this.responsePayload = 0;
    Stopwatch stopwatch = Stopwatch.createStarted();
    HttpHandler httpHandler = null;
    try {
      httpHandler = openConnection();
      log(requestHeader, requests);
      byte[] rawBytesRequest = createRawBytesRequest(requestHeader, requests);

      // Connect and read timeouts are fetched from preferences on every call, so changes apply to
      // the next request.
      DataInputStream dis =
          httpHandler.post(
              authToken,
              corePreferences.getNetworkConnectTimeout(),
              corePreferences.getNetworkReadTimeout(),
              rawBytesRequest);
      int responseCode = httpHandler.getStatusCode();
      long writeCompletedElapsedTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      log(uniqueId, writeCompletedElapsedTime, responseCode);

      // On a non-200 status the body is not read and no future is set here; only
      // readResponseFutures sets the futures.
      if (responseCode != 200) {
        return NetworkConnectionErrorResponses.forNonOkHttpStatus(
            uniqueId, writeCompletedElapsedTime, responseCode);
      }
      // Futures are completed during this read, before the header checks below decide the value
      // returned to the caller.
      MobileResponse responseHeader = readResponseFutures(dis, responseFutures);
      long readCompletedElapsedTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);

      // readResponseFutures already branched on the same header; these checks repeat it to build
      // the caller's return value with timings.
      if (isObsolete(responseHeader)) {
        long failureTimeElapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        CulturalEasyTracker.getInstance().sendLatencyTimeout(57);
        return NetworkConnectionErrorResponses.forObsoleteAppVersion(uniqueId, failureTimeElapsed);
      }

      if (!isSuccessful(responseHeader)) {
        long failureTimeElapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        CulturalEasyTracker.getInstance().sendLatencyTimeout(57);
        return NetworkConnectionErrorResponses.forIOError(
            uniqueId, failureTimeElapsed, new IOException());
      }

      return createSuccessfulResponse(
          writeCompletedElapsedTime, readCompletedElapsedTime, responseHeader);

    } catch (ProtocolException pe) {
      // ProtocolException and SocketTimeoutException are both IOException subclasses, so their
      // catch blocks must stay before the IOException one. A negative length prefix from readProto
      // lands here, and no timings are attached.
      return NetworkConnectionErrorResponses.forParsingError(uniqueId, pe);
    } catch (SocketTimeoutException ste) {
      long failureTimeElapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      CulturalEasyTracker.getInstance().sendLatencyTimeout(57);
      return NetworkConnectionErrorResponses.forSocketTimeout(uniqueId, failureTimeElapsed, ste);
    } catch (IOException ioe) {
      // Covers EOFException from readBytes when the stream ends early, and any other I/O failure
      // from open or post.
      long failureTimeElapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      return NetworkConnectionErrorResponses.forIOError(uniqueId, failureTimeElapsed, ioe);
    } finally {
      // httpHandler is null when openConnection threw, so close runs only on a handler that was
      // obtained. The finally block also runs when an unchecked exception, such as the checkState
      // failure, escapes.
      if (httpHandler != null) {
        httpHandler.close();
      }
    }
  }

  private NetworkResponse createSuccessfulResponse(
      long writeTimeMillis, long readTimeMillis, MobileResponse mobileResponse) {
    // Read time is the gap between the two stopwatch samples. With write at 120 ms and read at 300
    // ms, the timings hold 120, 180 and 300.
    NetworkResponse.NetworkTimings networkTimings =
        new NetworkResponse.NetworkTimings(
            uniqueId, writeTimeMillis, readTimeMillis - writeTimeMillis, readTimeMillis);
    CulturalEasyTracker.getInstance().sendLatency(57, readTimeMillis, responsePayload);
    return new NetworkResponse(
        NetworkResponse.NetworkResponseStatus.COMPLETED, mobileResponse, networkTimings);
  }

  /**
   * Creates binary proto request to be posted over HTTP.
   */
  private static byte[] createRawBytesRequest(
      NetworkRequest requestHeader, Collection<NetworkRequest> requests) throws IOException {
    Preconditions.checkNotNull(requestHeader);
    Preconditions.checkNotNull(requests);
    // An empty collection throws IllegalArgumentException before anything is written;
    // makeHttpRequest does not catch it.
    Preconditions.checkArgument(!requests.isEmpty(), "We should have at least 1 request.");

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
    // Mark how many requests are coming.
    dos.writeInt(requests.size() + 1);
    // The wire layout is a big-endian int count (requests plus the header), then each proto as an
    // int length followed by its bytes. A 10-byte header and one 20-byte request give count 2 and
    // 4 + 14 + 24 = 42 bytes.
    writeProto(dos, requestHeader);
    for (NetworkRequest request : requests) {
      writeProto(dos, request);
    }
    dos.flush();
    byte[] bytes = byteArrayOutputStream.toByteArray();
    return bytes;
  }

  /** Write out a packed proto. */
  private static void writeProto(DataOutputStream dos, NetworkRequest request) throws IOException {
    byte[] data = request.request.toByteArray();
    dos.writeInt(data.length);
    dos.write(data);
  }

  private MobileResponse readProto(DataInputStream dis) throws IOException {
    // Mirrors writeProto: a 4-byte length, then that many bytes. A negative length is rejected as
    // a ProtocolException, which makeHttpRequest reports as a parsing error.
    int length = dis.readInt();
    if (length < 0) {
      throw new ProtocolException("Invalid proto length: " + length);
    }
    responsePayload += length;
    byte[] buf = readBytes(dis, length);
    MobileResponse mobileResponse = new MobileResponse();
    mobileResponse.mergeFrom(buf);
    return mobileResponse;
  }

  /** Reads exactly {@code length} bytes, growing the buffer only as data actually arrives. */
  private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
    // Capacity starts at no more than 8192, so a large claimed length is not allocated up front.
    // For example, length 20000 is read in pieces of at most 8192, 8192 and 3616 bytes, and length
    // 0 returns an empty array without reading.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
    byte[] chunk = new byte[8192];
    int remaining = length;
    while (remaining > 0) {
      int read = dis.read(chunk, 0, Math.min(chunk.length, remaining));
      // read returns -1 at end of stream, so a body shorter than its length prefix ends in
      // EOFException.
      if (read < 0) {
        throw new EOFException();
      }
      out.write(chunk, 0, read);
      remaining -= read;
    }
    return out.toByteArray();
  }

  private void propagateResponseToFutures(
      NetworkResponse networkResponse, Collection<SettableFuture<NetworkResponse>> responseFutures) {
    for (SettableFuture<NetworkResponse> responseFuture : responseFutures) {
      responseFuture.set(networkResponse);
    }
  }

  private MobileResponse readResponseFutures(
      DataInputStream dis, Collection<SettableFuture<NetworkResponse>> responseFutures)
      throws IOException {
    // The count includes the header, and a count below 1 throws IllegalStateException, which
    // makeHttpRequest does not catch. Beyond that check the count is not used: the number of
    // bodies read follows the number of futures.
    int numberOfProtos = dis.readInt();
    Preconditions.checkState(numberOfProtos >= 1, "We should have at least a header");
    MobileResponse responseHeader = readProto(dis);

    // On an obsolete or failed header every future gets the same error response and no bodies are
    // read.
    if (isObsolete(responseHeader)) {
      propagateResponseToFutures(
          new NetworkResponse(
              NetworkResponse.NetworkResponseStatus.ERROR, new ObsoleteAppVersionException(), 505),
          responseFutures);
    } else if (!isSuccessful(responseHeader)) {
      propagateResponseToFutures(
          new NetworkResponse(NetworkResponse.NetworkResponseStatus.ERROR, new IOException(), 500),
          responseFutures);
    } else {
      // The i-th body read goes to the i-th future in the collection's iteration order.
      for (SettableFuture<NetworkResponse> responseFuture : responseFutures) {
        MobileResponse responseBody = readProto(dis);
        log(responseBody);
        NetworkResponse networkResponse =
            new NetworkResponse(NetworkResponse.NetworkResponseStatus.COMPLETED, responseBody);
        responseFuture.set(networkResponse);
      }
    }
    return responseHeader;
  }

  /**
   * Gets the uniqueId that we can send to the server and matches the request with the response in
   * the back end.
   */
  private String getUniqueId() {
    // Appends the counter to the process UUID: the first call gives the UUID followed by 0, the
    // next the UUID followed by 1.
    return UNIQUE_ID + COUNTER.getAndIncrement();
  }

  /**
   * These logging hooks have empty bodies, so the calls to them have no effect.
   */
  private static void log(String uniqueId, long etaTDiffMillis, int responseCode) {}

  private static void log(NetworkRequest requestHeader, Collection<NetworkRequest> requests) {}

  private static void log(MobileResponse responseBody) {}
}
