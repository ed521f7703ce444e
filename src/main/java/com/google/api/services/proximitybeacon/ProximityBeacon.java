/*
 * Maps each Proximity Beacon API operation onto a POST request built by the Google API client
 * library. serve() and manage() return small inner objects that group the visitor-side and
 * management-side operations. Each of their methods passes a relative path, a request body and a
 * response class to the shared call helper, which builds a Call and runs the client's request
 * initializer on it. The caller then executes that Call to send the request and parse the JSON
 * reply into the model class. The Builder starts from the default root URL and service path, and
 * the root can be replaced before build.
 */
package com.google.api.services.proximitybeacon;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.proximitybeacon.model.AddAttachmentRequest;
import com.google.api.services.proximitybeacon.model.AddAttachmentResponse;
import com.google.api.services.proximitybeacon.model.DeactivateBeaconRequest;
import com.google.api.services.proximitybeacon.model.DeactivateBeaconResponse;
import com.google.api.services.proximitybeacon.model.GetAttachmentsRequest;
import com.google.api.services.proximitybeacon.model.GetAttachmentsResponse;
import com.google.api.services.proximitybeacon.model.GetBeaconsRequest;
import com.google.api.services.proximitybeacon.model.GetBeaconsResponse;
import com.google.api.services.proximitybeacon.model.GetInfoForNearbyBeaconsRequest;
import com.google.api.services.proximitybeacon.model.GetInfoForNearbyBeaconsResponse;
import com.google.api.services.proximitybeacon.model.GetInfoForObservedBeaconsRequest;
import com.google.api.services.proximitybeacon.model.GetInfoForObservedBeaconsResponse;
import com.google.api.services.proximitybeacon.model.RegisterBeaconRequest;
import com.google.api.services.proximitybeacon.model.RegisterBeaconResponse;
import com.google.api.services.proximitybeacon.model.RemoveAttachmentsRequest;
import com.google.api.services.proximitybeacon.model.RemoveAttachmentsResponse;
import com.google.api.services.proximitybeacon.model.UpdateBeaconRequest;
import com.google.api.services.proximitybeacon.model.UpdateBeaconResponse;

import java.io.IOException;

/**
 * The client of the Proximity Beacon API: each method POSTs its request as JSON to
 * {@code {rootUrl}/proximitybeacon/v1/{collection}/{method}} and parses the JSON response.
 */
public class ProximityBeacon extends AbstractGoogleJsonClient {

  /**
   * A request URL is the root URL, then the service path, then the method path, for example the
   * default root, proximitybeacon/v1/ and serve/nearbybeacons.
   */
  public static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/";
  public static final String DEFAULT_SERVICE_PATH = "proximitybeacon/v1/";

  ProximityBeacon(Builder builder) {
    // The base client takes the transport, JSON factory, URLs and initializers from the builder.
    super(builder);
  }

  /** The calls that serve beacon information to visitors. */
  public Serve serve() {
    // Returns a fresh group object each time; it holds no state except its link to this client.
    return new Serve();
  }

  /** The calls that manage beacons and their attachments. */
  public Manage manage() {
    return new Manage();
  }

  /**
   * Every API method passes through here, so an initializer set on the builder reaches every call.
   */
  private <T> Call<T> call(String path, Object content, Class<T> responseClass)
      throws IOException {
    Call<T> call = new Call<>(this, path, content, responseClass);
    // Applies the client's GoogleClientRequestInitializer, if one is set, before the call is
    // handed back.
    initialize(call);
    return call;
  }

  /** One call of the API. */
  public static class Call<T> extends AbstractGoogleJsonClientRequest<T> {
    Call(ProximityBeacon client, String path, Object content, Class<T> responseClass) {
      // The HTTP method is POST for every operation, lookups included, and content becomes the
      // JSON body.
      super(client, "POST", path, content, responseClass);
    }
  }

  /** The serving calls. */
  public class Serve {
    /**
     * Serve and Manage are inner rather than static classes, so their methods reach this client's
     * call helper and its settings.
     */
    public Call<GetInfoForObservedBeaconsResponse> observedbeacons(
        GetInfoForObservedBeaconsRequest content) throws IOException {
      return call("serve/observedbeacons", content, GetInfoForObservedBeaconsResponse.class);
    }

    public Call<GetInfoForNearbyBeaconsResponse> nearbybeacons(
        GetInfoForNearbyBeaconsRequest content) throws IOException {
      return call("serve/nearbybeacons", content, GetInfoForNearbyBeaconsResponse.class);
    }
  }

  /** The management calls. */
  public class Manage {
    public Call<RegisterBeaconResponse> registerbeacon(RegisterBeaconRequest content)
        throws IOException {
      return call("manage/registerbeacon", content, RegisterBeaconResponse.class);
    }

    public Call<GetBeaconsResponse> getbeacons(GetBeaconsRequest content) throws IOException {
      return call("manage/getbeacons", content, GetBeaconsResponse.class);
    }

    public Call<DeactivateBeaconResponse> deactivatebeacon(DeactivateBeaconRequest content)
        throws IOException {
      return call("manage/deactivatebeacon", content, DeactivateBeaconResponse.class);
    }

    public Call<UpdateBeaconResponse> updatebeacon(UpdateBeaconRequest content)
        throws IOException {
      return call("manage/updatebeacon", content, UpdateBeaconResponse.class);
    }

    public Call<AddAttachmentResponse> addattachment(AddAttachmentRequest content)
        throws IOException {
      return call("manage/addattachment", content, AddAttachmentResponse.class);
    }

    public Call<RemoveAttachmentsResponse> removeattachments(RemoveAttachmentsRequest content)
        throws IOException {
      return call("manage/removeattachments", content, RemoveAttachmentsResponse.class);
    }

    public Call<GetAttachmentsResponse> getattachments(GetAttachmentsRequest content)
        throws IOException {
      return call("manage/getattachments", content, GetAttachmentsResponse.class);
    }
  }

  /** Builds the client. */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The root URL and service path start at the defaults; setRootUrl can replace the root
      // before build.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH,
          httpRequestInitializer, false);
    }

    @Override
    public ProximityBeacon build() {
      // Each build makes a new client from the builder's current settings.
      return new ProximityBeacon(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // The cast keeps the return type as this Builder, so chained calls can still reach build;
      // the base builder returns itself.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer initializer) {
      return (Builder) super.setGoogleClientRequestInitializer(initializer);
    }
  }
}
