/*
 * Attaches credentials from Settings to each request of the API client: the API key as the query
 * parameter named by KEY_PARAM, and the package name and certificate fingerprint as headers. The
 * values are read once at construction, so later changes to the Settings object do not reach
 * requests.
 */
package com.google.android.libraries.location.beacon.shared;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;

import java.io.IOException;

/**
 * Adds the API key parameter and the Android package and certificate headers to each request.
 */
public final class BeaconServerRequestInitializer implements GoogleClientRequestInitializer {

  static final String KEY_PARAM = "key";
  static final String PKG_HEADER = "X-Android-Package";
  static final String CERT_HEADER = "X-Android-Cert";

  private String apiKey;
  private String packageName;
  private String certFingerprint;

  /**
   * Builds a new instance of {BeaconServerRequestInitializer}.
   */
  public BeaconServerRequestInitializer(Settings builder) {
    apiKey = builder.getApiKey();
    packageName = builder.getPackageName();
    certFingerprint = builder.getCertFingerprint();
  }

  public void initialize(AbstractGoogleClientRequest<?> request) throws IOException {
    request.put(KEY_PARAM, apiKey);
    request.getRequestHeaders().put(PKG_HEADER, packageName);
    request.getRequestHeaders().put(CERT_HEADER, certFingerprint);
  }
}
