/*
 * Builds the error NetworkResponse for each way makeHttpRequest can fail. Every case except a
 * non-200 HTTP status also logs a one-line Android info message tagged with the request id. The
 * status, attached exception, code and timings differ per case, as noted below.
 */
package com.google.android.apps.cultural.network;

import android.util.Log;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;

class NetworkConnectionErrorResponses {

  static NetworkResponse forNonOkHttpStatus(
      String uniqueId, long sendPostTimeMillis, int responseCode) {
    // Only the write phase finished, so its time fills both the send and total slots and the read
    // slot is 0. For example, a 404 after 150 ms gives 150, 0, 150, and the response carries the
    // status code itself.
    NetworkResponse.NetworkTimings networkTimings =
        new NetworkResponse.NetworkTimings(uniqueId, sendPostTimeMillis, 0, sendPostTimeMillis);

    return new NetworkResponse(
        NetworkResponse.NetworkResponseStatus.ERROR, responseCode, networkTimings);
  }

  static NetworkResponse forParsingError(String uniqueId, ProtocolException pe) {
    Log.i(
        "ci." + NetworkConnectionErrorResponses.class.getSimpleName(),
        "Id=" + uniqueId + "," + "parsing error");
    // No timings are attached, since makeHttpRequest passes no elapsed time for parsing failures.
    return new NetworkResponse(NetworkResponse.NetworkResponseStatus.ERROR, pe, 500);
  }

  static NetworkResponse forSocketTimeout(
      String uniqueId, long failureTimeElapsed, SocketTimeoutException ste) {
    Log.i(
        "ci." + NetworkConnectionErrorResponses.class.getSimpleName(),
        "Id=" + uniqueId + "," + "timeout");
    // Send and read times are 0 and only the total elapsed time is kept, as in forIOError and
    // forObsoleteAppVersion.
    NetworkResponse.NetworkTimings networkTimings =
        new NetworkResponse.NetworkTimings(uniqueId, 0, 0, failureTimeElapsed);
    // Only this case uses RESPONSE_TIMEOUT; every other builder here returns ERROR.
    return new NetworkResponse(
        NetworkResponse.NetworkResponseStatus.RESPONSE_TIMEOUT, ste, 408, networkTimings);
  }

  static NetworkResponse forIOError(String uniqueId, long failureTimeElapsed, IOException ioe) {
    Log.i(
        "ci." + NetworkConnectionErrorResponses.class.getSimpleName(),
        "Id=" + uniqueId + "," + "io error");
    NetworkResponse.NetworkTimings networkTimings =
        new NetworkResponse.NetworkTimings(uniqueId, 0, 0, failureTimeElapsed);
    return new NetworkResponse(
        NetworkResponse.NetworkResponseStatus.ERROR, ioe, 500, networkTimings);
  }

  static NetworkResponse forObsoleteAppVersion(String uniqueId, long failureTimeElapsed) {
    Log.i(
        "ci." + NetworkConnectionErrorResponses.class.getSimpleName(),
        "Id=" + uniqueId + "," + "app obsolete");
    NetworkResponse.NetworkTimings networkTimings =
        new NetworkResponse.NetworkTimings(uniqueId, 0, 0, failureTimeElapsed);
    // Carries a new ObsoleteAppVersionException rather than an exception from the caller, since
    // this failure comes from the response header.
    return new NetworkResponse(
        NetworkResponse.NetworkResponseStatus.ERROR,
        new ObsoleteAppVersionException(),
        505,
        networkTimings);
  }
}
