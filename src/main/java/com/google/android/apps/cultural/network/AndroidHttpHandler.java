/*
 * Sends a binary POST over HttpURLConnection and returns the response body only on HTTP 200.
 * Callers must call open first. It appends the unique id as an "id" query parameter and stores the
 * new connection in the shared field. post then configures that connection, writes the bytes and
 * reads the status. close disconnects whatever connection the field holds.
 */
package com.google.android.apps.cultural.network;

import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Encapsulates the HTTP request and response workflow.
 */
public class AndroidHttpHandler implements HttpHandler {
  private static final String TAG = "ci.AndroidHttpHandler";

  private static final boolean DEBUG = false;

  /**
   * Null until open or setConnection runs; getStatusCode, post and setupConnection fail their
   * not-null check before then.
   */
  protected HttpURLConnection connection;

  protected AndroidHttpHandler() {}

  @Override
  public int getStatusCode() throws IOException {
    Preconditions.checkNotNull(connection);
    // getResponseCode sends the request if it has not gone out yet, so this call can block on the
    // network.
    return connection.getResponseCode();
  }

  @Override
  public void open(URL url, String uniqueId) throws IOException {
    Preconditions.checkNotNull(url);
    Preconditions.checkNotNull(uniqueId);
    url = buildUniqueURL(url, uniqueId);
    connection = (HttpURLConnection) url.openConnection();
  }

  @Override
  public void close() {
    if (null != connection) {
      connection.disconnect();
    }
  }

  @Override
  public DataInputStream post(String authToken, int connectTimeout, int readTimeout, byte[] data)
      throws IOException, ProtocolException {
    SharedExtraPreconditions.checkNetworkPoolThread();
    Preconditions.checkNotNull(data);
    setupConnection(authToken, connectTimeout, readTimeout, data.length);
    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
    out.write(data);
    out.flush();
    // A non-200 status returns null instead of throwing, so callers must check for null; the
    // returned stream is left for the caller to read and close.
    return getStatusCode() != HttpURLConnection.HTTP_OK
        ? null : new DataInputStream(new BufferedInputStream(connection.getInputStream()));
  }

  /**
   * Must run before getOutputStream, because HttpURLConnection rejects request settings once
   * connected. Fixed-length streaming sends dataBytes as Content-Length, so writing any other byte
   * count fails.
   */
  private void setupConnection(String authToken, int connectTimeout, int readTimeout, int dataBytes)
      throws ProtocolException {
    Preconditions.checkNotNull(connection);
    connection.setRequestMethod("POST");
    connection.setReadTimeout(readTimeout);
    connection.setConnectTimeout(connectTimeout);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("Content-Type", "application/octet-stream");
    // With a null token the request carries no Authorization header.
    if (authToken != null) {
      String bearer = "Bearer ";
      connection.setRequestProperty("Authorization", bearer + authToken);
    }

    connection.setDoOutput(true);
    connection.setFixedLengthStreamingMode(dataBytes);
  }

  // Appends the unique id as the "id" query parameter.
  static URL buildUniqueURL(URL url, String uniqueId) {
    Preconditions.checkNotNull(url);
    Preconditions.checkNotNull(uniqueId);
    UrlBuilder urlBuilder = new AndroidUrlBuilder.Supplier().get();
    URL uniqueUrl = urlBuilder.set(url).appendQueryParameter("id", uniqueId).build();
    return uniqueUrl;
  }

  /**
   * Lets code in the same package supply a connection in place of open.
   */
  void setConnection(HttpURLConnection connection) {
    this.connection = connection;
  }

  /**
   * Creates an {@link AndroidHttpHandler}.
   */
  public static final class Supplier implements com.google.common.base.Supplier<HttpHandler> {
    @Override
    public AndroidHttpHandler get() {
      return new AndroidHttpHandler();
    }
  }
}
