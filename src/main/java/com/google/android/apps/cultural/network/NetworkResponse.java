/*
 * Immutable result of one server exchange. The constructors cover three shapes: a completed reply
 * with a MobileResponse and HTTP 200, a status with an HTTP code but no body, or a failure with
 * its Throwable. Each shape also has a variant that takes timings; without it, timings is null.
 * The three predicates read the status, the exception's type and the HTTP code, each on its own.
 */
package com.google.android.apps.cultural.network;

import com.google.protos.micro.cultural;

/**
 * The outcome of a request to the server: its status, the HTTP status code, the reply or the
 * failure, and the timings.
 */
public class NetworkResponse {

  /** How the exchange ended. */
  public enum NetworkResponseStatus {
    COMPLETED,
    ERROR,
    NOT_CONNECTED,
    RESPONSE_TIMEOUT
  }

  /** How long the exchange took. */
  public static class NetworkTimings {
    public final String uniqueId;
    public final long writeTimeMillis;
    public final long readTimeMillis;
    public final long totalTimeMillis;

    public NetworkTimings(
        String uniqueId, long writeTimeMillis, long readTimeMillis, long totalTimeMillis) {
      this.uniqueId = uniqueId;
      this.writeTimeMillis = writeTimeMillis;
      this.readTimeMillis = readTimeMillis;
      this.totalTimeMillis = totalTimeMillis;
    }
  }

  /**
   * Every response built from a MobileResponse is given this code, so such a response never looks
   * unauthorized.
   */
  private static final int HTTP_OK = 200;
  private static final int HTTP_UNAUTHORIZED = 401;

  public final NetworkResponseStatus status;
  public final cultural.mobile.MobileResponse response;
  public final Throwable exception;
  public final int httpStatusCode;
  public final NetworkTimings timings;

  /**
   * All public constructors delegate here and pass null for the parts they lack.
   */
  private NetworkResponse(NetworkResponseStatus status, cultural.mobile.MobileResponse response,
      Throwable exception, int httpStatusCode, NetworkTimings timings) {
    this.status = status;
    this.response = response;
    this.exception = exception;
    this.httpStatusCode = httpStatusCode;
    this.timings = timings;
  }

  public NetworkResponse(NetworkResponseStatus status, cultural.mobile.MobileResponse response) {
    this(status, response, null, HTTP_OK, null);
  }

  public NetworkResponse(NetworkResponseStatus status, cultural.mobile.MobileResponse response,
      NetworkTimings timings) {
    this(status, response, null, HTTP_OK, timings);
  }

  public NetworkResponse(NetworkResponseStatus status, int httpStatusCode) {
    this(status, null, null, httpStatusCode, null);
  }

  public NetworkResponse(NetworkResponseStatus status, int httpStatusCode, NetworkTimings timings) {
    this(status, null, null, httpStatusCode, timings);
  }

  public NetworkResponse(NetworkResponseStatus status, Throwable exception, int httpStatusCode) {
    this(status, null, exception, httpStatusCode, null);
  }

  public NetworkResponse(NetworkResponseStatus status, Throwable exception, int httpStatusCode,
      NetworkTimings timings) {
    this(status, null, exception, httpStatusCode, timings);
  }

  /**
   * Only COMPLETED counts as success. ERROR, NOT_CONNECTED and RESPONSE_TIMEOUT all fail, whatever
   * httpStatusCode holds.
   */
  public boolean isSuccess() {
    return status == NetworkResponseStatus.COMPLETED;
  }

  /**
   * Only the exception's type is checked, so an obsolete app version is reported whatever the
   * status or HTTP code.
   */
  public boolean isAppVersionObsolete() {
    return exception instanceof ObsoleteAppVersionException;
  }

  /**
   * Only 401 counts as an authentication failure, so codes such as 403 or 500 still return true.
   */
  public boolean isAuthenticationSuccesful() {
    return httpStatusCode != HTTP_UNAUTHORIZED;
  }
}
