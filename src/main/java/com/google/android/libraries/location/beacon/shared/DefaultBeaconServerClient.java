/*
 * Wraps the Proximity Beacon API client behind the BeaconServerClient interface. Native beacon,
 * registrar and attachment types become Apiary request models through Convert, and responses are
 * turned back into native types. Each call builds one request, sends it through an
 * ApiaryClientWrapper and logs it; a null response becomes a RuntimeException, and any IOException
 * is rethrown wrapped the same way. Only the sighting path reads and fills the attachment cache
 * and drops calls over its rate limit, while the nearby lookup waits on its own limiter. Instances
 * come only from the nested Builder, which takes defaults from Settings, lets each collaborator be
 * overridden, and wires the HTTP transport, root URL and cache in build().
 */
package com.google.android.libraries.location.beacon.shared;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.libraries.bluetoothle.scan.util.Clock;
import com.google.android.libraries.bluetoothle.scan.util.SystemClock;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.proximitybeacon.ProximityBeacon;
import com.google.api.services.proximitybeacon.model.AddAttachmentRequest;
import com.google.api.services.proximitybeacon.model.AddAttachmentResponse;
import com.google.api.services.proximitybeacon.model.BeaconInfo;
import com.google.api.services.proximitybeacon.model.Circle;
import com.google.api.services.proximitybeacon.model.DeactivateBeaconRequest;
import com.google.api.services.proximitybeacon.model.DeactivateBeaconResponse;
import com.google.api.services.proximitybeacon.model.GetAttachmentsRequest;
import com.google.api.services.proximitybeacon.model.GetAttachmentsResponse;
import com.google.api.services.proximitybeacon.model.GetBeaconsRequest;
import com.google.api.services.proximitybeacon.model.GetBeaconsResponse;
import com.google.api.services.proximitybeacon.model.GetInfoForNearbyBeaconsRequest;
import com.google.api.services.proximitybeacon.model.GetInfoForNearbyBeaconsResponse;
import com.google.api.services.proximitybeacon.model.GetInfoForObservedBeaconsRequest;
import com.google.api.services.proximitybeacon.model.GetInfoForObservedBeaconsRequestObservation;
import com.google.api.services.proximitybeacon.model.GetInfoForObservedBeaconsResponse;
import com.google.api.services.proximitybeacon.model.RegisterBeaconRequest;
import com.google.api.services.proximitybeacon.model.RegisterBeaconResponse;
import com.google.api.services.proximitybeacon.model.RemoveAttachmentsRequest;
import com.google.api.services.proximitybeacon.model.RemoveAttachmentsResponse;
import com.google.api.services.proximitybeacon.model.UpdateBeaconRequest;
import com.google.api.services.proximitybeacon.model.UpdateBeaconResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.RateLimiter;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uses the Apiary client library to get attachment data from the cloud. Manages
 * attachment data caching and rate limiting.
 */
public class DefaultBeaconServerClient implements BeaconServerClient {
  private static final String TAG = DefaultBeaconServerClient.class.getSimpleName();
  public static final String APIARY_AUTH_SCOPE =
      "https://www.googleapis.com/auth/userlocation.beacon.registry";

  /**
   * Permits per second for the default sighting limiter. A sighting over this rate is dropped, not
   * delayed, because sightBeacons uses tryAcquire.
   */
  private static final double SIGHTING_RATE_LIMIT_QPS = 5.0;
  /**
   * Permits per second for the default nearby limiter. getInfoForNearbyBeacons blocks on acquire,
   * so at 1.0 back-to-back calls are spaced about one second apart.
   */
  private static final double NEARBY_RATE_LIMIT_QPS = 1.0;

  /**
   * Holds attachment lists keyed by a beacon id's hashCode(). sightBeacons is the only method here
   * that reads or writes it, and it also records errors for ids whose fetch failed with an
   * IOException.
   */
  private final AttachmentCache attachmentCache;
  private final Clock clock;
  /**
   * Fixed at build time and passed to every Convert call that turns a server beacon into a native
   * Beacon, so every beacon-returning method honours the same flag.
   */
  private final boolean includeLocationData;

  /**
   * The single path through which every server call goes; Builder.withApiaryClientWrapper can
   * replace it.
   */
  private final ApiaryClientWrapper apiaryClient;

  private final RateLimiter nearbyRateLimiter;
  private final RateLimiter sightingRateLimiter;

  /**
   * Private so that instances come only from Builder.build(), which supplies a value for every
   * argument.
   */
  private DefaultBeaconServerClient(boolean includeLocationData, AttachmentCache attachmentCache,
      ApiaryClientWrapper apiaryClient, Clock clock, RateLimiter sightingRateLimiter,
      RateLimiter nearbyRateLimiter) {
    this.includeLocationData = includeLocationData;
    this.apiaryClient = apiaryClient;
    this.attachmentCache = attachmentCache;
    this.clock = clock;
    this.sightingRateLimiter = sightingRateLimiter;
    this.nearbyRateLimiter = nearbyRateLimiter;
  }

  /**
   * Returns cached attachments for beacons already known and fetches the rest in one
   * getInfoForObservedBeacons call. For example, three scan results with one cached produce two
   * observations. If the sighting limiter then has no permit, only the cached beacon's attachments
   * come back, and the other two are neither fetched nor marked in the cache. namespacedTypes
   * filters only the server request: cached entries are returned as stored, whatever types are
   * asked for this time.
   */
  @Override
  public List<BeaconAttachment> sightBeacons(List<BeaconScanResult> beaconScanResults,
      Set<BeaconAttachment.NamespacedType> namespacedTypes) {
    List<BeaconAttachment> results = new ArrayList<>();

    Log.v(TAG,
        String.format(
            "Fetching" + " attachments for %d beacon(s).", beaconScanResults.size()));

    // build requests and cached results
    List<GetInfoForObservedBeaconsRequestObservation> observations =
        Lists.newArrayListWithCapacity(beaconScanResults.size());
    // track the ids we're fetching, so we can cache errors on exceptions
    List<BeaconId> fetchingIds = new ArrayList<>();
    // The cache key is beaconId.hashCode(), the same formula the put below uses. Lookups and
    // stores must keep computing it the same way or cached entries will never be found.
    for (BeaconScanResult beaconScanResult : beaconScanResults) {
      BeaconId beaconId = beaconScanResult.id;
      List<BeaconAttachment> cachedResults = attachmentCache.get(beaconId.hashCode());
      if (cachedResults != null) {
        // add results from the cache
        results.addAll(cachedResults);
      } else {
        // Add the beacon ID to the list to fetch from the cloud,
        // then continue.
        fetchingIds.add(beaconId);

        Log.v(TAG, "Building observation for beacon id [" + beaconId + "]");
        Log.v(TAG, String.format("Building observation for beacon, native ID %s, apiary ID %s",
            beaconId, Convert.beaconIdToApiary(beaconId)));

        GetInfoForObservedBeaconsRequestObservation observation =
            new GetInfoForObservedBeaconsRequestObservation();

        // The server takes its own id form, so the native id is converted. The scan's telemetry is
        // encoded into the same observation.
        observation.setBeaconId(Convert.beaconIdToApiary(beaconId));
        observation.encodeTelemetry(beaconScanResult.telemetry);

        // Each observation is stamped with the injected clock's current time in milliseconds, so a
        // clock given to Builder.withClock controls these values.
        observation.setTimestampMs(BigInteger.valueOf(clock.currentTimeMillis()));
        observations.add(observation);
      }
    }

    // if nothing needs fetching, return now
    if (observations.isEmpty()) {
      // Every scan result was a cache hit, or the input list was empty. In either case no request
      // is sent and no rate-limit permit is used.
      return results;
    }

    // otherwise, fetch

    GetInfoForObservedBeaconsRequest request = new GetInfoForObservedBeaconsRequest();

    // add all the observations that need fetching
    request.setObservation(observations);
    // The requested namespaced types become one attachment filter for the whole request, applied
    // to every observation in it.
    request.setAttachmentType(Convert.namespacedAttachmentsToApiary(namespacedTypes));

    // Only IOException is caught here. The RuntimeExceptions thrown below for a null response
    // leave without marking any id as an error in the cache.
    try {
      // drop this sighting if we're over the limit
      if (!sightingRateLimiter.tryAcquire()) {
        Log.v(TAG, "Dropped sighting(s) because of rate limit.");
        // Returning here still yields the cached hits gathered above. Nothing is stored for the
        // uncached ids, so a later sighting will try them again.
        return results;
      }

      // Use the Apiary client to send the request.
      Log.v(TAG,
          "Sending request to getInfoForObservedBeacons API method:\n" + request.toPrettyString());
      // A blocking network call; an IOException from it goes to the catch below.
      GetInfoForObservedBeaconsResponse response =
          apiaryClient.getInfoForObservedBeacons(request);
      if (response == null) {
        String errorMsg = "Null response from getInfoForObservedBeacons API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      Log.v(TAG, "Received response from getInfoForObservedBeacons API method:\n"
          + response.toPrettyString());

      // A response without a beacon list stores nothing, so the uncached ids stay uncached and
      // only cache hits are returned.
      if (response.getBeacon() == null) {
        Log.v(TAG, "with a null BeaconInfo list; returning any cached attachments");
      } else {
        // Convert the results and add to cache
        List<BeaconAttachment> fetchedResults = new ArrayList<>();
        for (BeaconInfo beaconInfo : response.getBeacon()) {
          // convert each beacon's attachments into native attachments
          BeaconId beaconId = Convert.beaconIdToNative(beaconInfo.getBeaconId());
          // Whatever list Convert returns is cached. A non-null empty list counts as a hit on the
          // next lookup, since the check above only tests for null.
          List<BeaconAttachment> attachments =
              Convert.attachmentsToNative(beaconInfo.getAttachment());
          // cache these results
          attachmentCache.put(beaconId.hashCode(), attachments);
          fetchedResults.addAll(attachments);
        }
        Log.v(TAG, "containing [" + fetchedResults.size() + "] attachments.");

        // combine fetched results with cached results
        results.addAll(fetchedResults);
      }
    } catch (IOException ioe) {
      Log.w(TAG, "IOException thrown getting attachment data from the cloud.", ioe);
      // Every id in fetchingIds, that is every uncached id sent in this request, is marked as an
      // error in the cache before the exception is rethrown unchecked.
      attachmentCache.cacheErrors(fetchingIds);

      // re-throw the exception to the caller
      throw new RuntimeException(ioe);
    }

    // Cached hits come first, in scan order, followed by fetched attachments in the server's
    // beacon order.
    return results;
  }

  /**
   * Fetches one beacon's attachments through the management API. Unlike sightBeacons, it neither
   * reads nor fills the cache and is not rate limited.
   */
  @Override
  public List<BeaconAttachment> getAttachments(Registrar registrar, BeaconId beaconId,
      Set<BeaconAttachment.NamespacedType> namespacedTypes) {
    Log.v(TAG, "Fetching attachments for beacon " + beaconId);

    GetAttachmentsRequest request = new GetAttachmentsRequest();
    request.setRegistrar(Convert.registrarToApiary(registrar));
    request.setBeaconId(Convert.beaconIdToApiary(beaconId));

    // distill namespaces and types from the namespaced types
    Set<String> namespaces = new HashSet<>();
    Set<String> types = new HashSet<>();
    // Splits each namespaced type into its namespace and type, and duplicates collapse in the
    // sets. For {(ns,a),(ns,b)} the request gets namespace ns and types [a,b] in set iteration
    // order, while {(ns1,a),(ns2,a)} is rejected below.
    for (BeaconAttachment.NamespacedType namespacedType : namespacedTypes) {
      namespaces.add(namespacedType.namespace);
      types.add(namespacedType.type);
    }
    // More than one distinct namespace throws a RuntimeException before any request is sent. An
    // empty input set leaves the namespace unset and sends an empty type list.
    if (namespaces.size() > 1) {
      throw new RuntimeException("Only one namespace supported at this time");
    } else if (namespaces.size() == 1) {
      request.setNamespace(namespaces.iterator().next());
    }
    request.setType(new ArrayList<>(types));

    try {
      // use the Apiary client to send the request
      Log.v(TAG, "Sending request to getAttachments API method:\n" + request.toPrettyString());
      GetAttachmentsResponse response = apiaryClient.getAttachments(request);
      if (response == null) {
        String errorMsg = "Null response from getAttachments API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // if the response isn't null, convert it to the Attachment data type
      Log.v(TAG, "Received response from getAttachments API method:\n" + response.toPrettyString());

      List<BeaconAttachment> result;
      // A missing attachment list maps to an empty immutable list. Callers never get null, but
      // they must not try to modify that result.
      if (response.getAttachment() == null) {
        Log.v(TAG, "with a null attachment list.");
        result = ImmutableList.of();
      } else {
        Log.v(TAG, "containing [" + response.getAttachment().size() + "] attachments.");
        result = Convert.beaconAttachmentsToNative(response.getAttachment());
      }
      return result;
    } catch (IOException e) {
      Log.w(TAG, "IOException thrown getting attachment data from the cloud.", e);

      // re-throw the exception to the caller
      throw new RuntimeException(e);
    }
  }

  /**
   * Looks up the given beacon ids for a registrar in one management call. checkArgument throws
   * IllegalArgumentException when the registrar is null or its name is null or empty. With no ids,
   * Arrays.asList hands an empty list to the conversion.
   */
  @Override
  public List<Beacon> getBeacons(Registrar registrar, BeaconId... beaconIds) {
    Preconditions.checkArgument(registrar != null);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.name));

    Log.v(TAG, String.format("Fetching beacons for %d beacon id(s).", beaconIds.length));

    GetBeaconsRequest request = new GetBeaconsRequest();
    request.setRegistrar(Convert.registrarToApiary(registrar));
    request.setBeaconId(Convert.beaconIdsToApiary(Arrays.asList(beaconIds)));

    try {
      // use the Apiary client to send the request
      Log.v(TAG, "Sending request to getbeacons API method:\n" + request.toPrettyString());
      GetBeaconsResponse response = apiaryClient.getBeacons(request);
      if (response == null) {
        String errorMsg = "Null response from getbeacons API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // if the response isn't null, convert it to the Beacon data type
      Log.v(TAG, "Received response from getbeacons API method:\n" + response.toPrettyString());

      List<Beacon> result;
      // A missing beacon list becomes an empty immutable list. Otherwise each server beacon is
      // converted with the client-wide includeLocationData flag, keeping the server's order.
      if (response.getBeacon() == null) {
        Log.v(TAG, "with a null beacon list.");
        result = ImmutableList.of();
      } else {
        Log.v(TAG, "containing [" + response.getBeacon().size() + "] beacons.");
        result = new ArrayList<>();
        for (com.google.api.services.proximitybeacon.model.Beacon gBeacon : response.getBeacon()) {
          result.add(Convert.beaconToNative(gBeacon, includeLocationData));
        }
      }

      return result;
    } catch (IOException e1) {
      Log.w(TAG, "IOException thrown getting attachment data from the cloud: " + e1.getMessage(),
          e1);
      throw new RuntimeException(e1);
    }
  }

  /**
   * Uses the same request type as getBeacons, but filters by a circle instead of ids, so only the
   * registrar and circle are set. The radius is passed through in meters with no range check here.
   */
  @Override
  public List<Beacon> getBeaconsInCircle(Registrar registrar, Beacon.LatLon center,
      float radiusMeters) {
    Preconditions.checkArgument(registrar != null);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.name));

    Log.v(TAG, "Fetching beacons within " + radiusMeters + " meters of " + center);

    GetBeaconsRequest req = new GetBeaconsRequest();
    req.setRegistrar(Convert.registrarToApiary(registrar));

    Circle circle = new Circle();
    circle.setCenter(Convert.latLonToApiary(center));
    circle.setRadiusMeters(radiusMeters);
    req.setCircle(circle);

    try {
      // use the Apiary client to send the request
      Log.v(TAG, "Sending request to getbeacons API method:\n" + req.toPrettyString());
      GetBeaconsResponse response = apiaryClient.getBeacons(req);
      if (response == null) {
        String errorMsg = "Null response from getbeacons API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // if the response isn't null, convert it to the Beacon data type
      Log.v(TAG, "Received response from getbeacons API method:\n" + response.toPrettyString());

      List<Beacon> result;
      if (response.getBeacon() == null) {
        Log.v(TAG, "with a null beacon list.");
        result = ImmutableList.of();
      } else {
        Log.v(TAG, "containing [" + response.getBeacon().size() + "] beacons.");
        result = new ArrayList<>();
        for (com.google.api.services.proximitybeacon.model.Beacon gBeacon : response.getBeacon()) {
          result.add(Convert.beaconToNative(gBeacon, includeLocationData));
        }
      }

      return result;
    } catch (IOException e1) {
      Log.w(TAG, "IOException thrown getting attachment data from the cloud.", e1);

      // re-throw the exception to the caller
      throw new RuntimeException(e1);
    }
  }

  @Override
  @Deprecated
  public Pair<List<Beacon>, RefreshOptions> getInfoForNearbyBeacons(Beacon.LatLon center,
      Set<BeaconAttachment.NamespacedType> namespacedTypes) {
    // -1 means no limit, because the overload below only forwards a positive maxResults.
    return getInfoForNearbyBeacons(center, namespacedTypes, -1 /* maxResults */);
  }

  /**
   * Fetches beacons near a location together with the server's refresh options, returned as a
   * Pair. Zero or a negative maxResults leaves the field unset, so no limit is sent.
   */
  @Override
  public Pair<List<Beacon>, RefreshOptions> getInfoForNearbyBeacons(Beacon.LatLon center,
      Set<BeaconAttachment.NamespacedType> namespacedTypes, int maxResults) {
    Log.v(TAG, "Fetching beacons nearby " + center);

    GetInfoForNearbyBeaconsRequest request = new GetInfoForNearbyBeaconsRequest();
    request.setLatLng(Convert.latLonToApiary(center));
    request.setAttachmentType(Convert.namespacedAttachmentsToApiary(namespacedTypes));

    if (maxResults > 0) {
      // only pass maxResults on when a positive limit is provided
      request.setMaxResults(maxResults);
    }

    // The limiter's acquire blocks the calling thread until a permit is free, so unlike
    // sightBeacons this call is delayed rather than dropped. Don't call it on a thread that must
    // not wait.
    try {
      // wait until the rate limiter allows another request
      nearbyRateLimiter.acquire();

      // Use the Apiary client to send the request.
      Log.v(TAG, "Sending request to getInfoForNearbyBeacons API method:\n"
          + request.toPrettyString());
      GetInfoForNearbyBeaconsResponse response = apiaryClient.getInfoForNearbyBeacons(request);
      if (response == null) {
        String errorMsg = "Null response from getInfoForNearbyBeacons API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      Log.v(TAG, "Received response from getInfoForNearbyBeacons API method:\n"
          + response.toPrettyString());
      Pair<List<Beacon>, RefreshOptions> result;
      // Refresh options are converted in both branches, so a response with no beacons still passes
      // the server's refresh options to the caller.
      if (response.getBeacon() == null) {
        Log.v(TAG, "with a null beacon list.");
        result =
            new Pair<List<Beacon>, RefreshOptions>(ImmutableList.<Beacon>of(),
                Convert.refreshOptionsToNative(response.getRefreshOptions()));
      } else {
        Log.v(TAG, "containing [" + response.getBeacon().size() + "] beacons.");
        List<Beacon> beacons = new ArrayList<>();
        for (BeaconInfo gBeaconInfo : response.getBeacon()) {
          beacons.add(Convert.beaconInfoToNative(gBeaconInfo, includeLocationData));
        }
        result =
            new Pair<List<Beacon>, RefreshOptions>(beacons,
                Convert.refreshOptionsToNative(response.getRefreshOptions()));
      }
      return result;
    } catch (IOException e) {
      Log.w(TAG, "IOException thrown getting attachment data from the cloud.", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Registers one beacon and returns the server's registered beacon converted back to native form.
   * The registrar's name and version must both be non-empty. A response without a registered
   * beacon is an error; null is never returned.
   */
  @Override
  public Beacon registerBeacon(Registrar registrar, Beacon beacon) {
    Preconditions.checkArgument(registrar != null);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.name));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.version));

    RegisterBeaconRequest request = new RegisterBeaconRequest();
    request.setBeacon(Convert.beaconToApiary(beacon));
    request.setRegistrar(Convert.registrarToApiary(registrar));

    try {
      // Use the Apiary client to send the request.
      Log.v(TAG, "Sending request to registerBeacon API method:\n" + request.toPrettyString());
      RegisterBeaconResponse response = apiaryClient.registerBeacon(request);
      if (response == null) {
        String errorMsg = "Null response from registerBeacon API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // If the response isn't null, convert it to the Beacon data type
      Log.v(TAG, "Received response from registerBeacon API method:\n"
          + response.toPrettyString());
      if (response.getRegisteredBeacon() == null) {
        String errorMsg = "Null beacon from registerBeacon API method.";
        Log.w(TAG, "with a null beacon. That's unexpected!");
        throw new RuntimeException(errorMsg);
      } else {
        return Convert.beaconToNative(response.getRegisteredBeacon(), includeLocationData);
      }
    } catch (IOException ioe) {
      Log.w(TAG, "IOException thrown registering a beacon.", ioe);

      // re-throw the exception to the caller
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Same checks and flow as registerBeacon, but against the update method. A response missing the
   * updated beacon throws instead of returning null.
   */
  @Override
  public Beacon updateBeacon(Registrar registrar, Beacon beacon) throws BeaconNotFoundException {
    Preconditions.checkArgument(registrar != null);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.name));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.version));

    UpdateBeaconRequest request = new UpdateBeaconRequest();
    request.setBeacon(Convert.beaconToApiary(beacon));
    request.setRegistrar(Convert.registrarToApiary(registrar));

    try {
      // Use the Apiary client to send the request.
      Log.v(TAG, "Sending request to updateBeacon API method:\n" + request.toPrettyString());
      UpdateBeaconResponse response = apiaryClient.updateBeacon(request);
      if (response == null) {
        String errorMsg = "Null response from updateBeacon API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // If the response isn't null, convert it to the Beacon data type
      Log.v(TAG, "Received response from updateBeacon API method:\n"
          + response.toPrettyString());
      if (response.getUpdatedBeacon() == null) {
        String errorMsg = "Null beacon from updateBeacon API method.";
        Log.w(TAG, "with a null beacon. That's unexpected!");
        throw new RuntimeException(errorMsg);
      } else {
        return Convert.beaconToNative(response.getUpdatedBeacon(), includeLocationData);
      }
    } catch (IOException ioe) {
      Log.w(TAG, "IOException thrown updating a beacon.", ioe);

      // re-throw the exception to the caller
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Deactivates a beacon by id. Success is shown only by returning normally; the response is
   * logged and nothing else is taken from it.
   */
  @Override
  public void deactivateBeacon(Registrar registrar, BeaconId beaconId)
      throws BeaconNotFoundException {
    Preconditions.checkArgument(registrar != null);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.name));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.version));

    DeactivateBeaconRequest request = new DeactivateBeaconRequest();
    request.setBeaconId(Convert.beaconIdToApiary(beaconId));
    request.setRegistrar(Convert.registrarToApiary(registrar));

    try {
      // Use the Apiary client to send the request.
      Log.v(TAG, "Sending request to deactivateBeacon API method:\n" + request.toPrettyString());
      DeactivateBeaconResponse response = apiaryClient.deactivateBeacon(request);
      if (response == null) {
        String errorMsg = "Null response from deactivateBeacon API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // If the response isn't null, just log it.
      Log.v(TAG, "Received response from deactivateBeacon API method:\n"
          + response.toPrettyString());
    } catch (IOException ioe) {
      Log.w(TAG, "IOException thrown deactivating a beacon.", ioe);

      // re-throw the exception to the caller
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Deletes a beacon's attachments and returns the server's deletion count. The namespaced type
   * and the attachment id each narrow the request only when non-null; with both null, only the
   * registrar and beacon id are sent.
   */
  @Override
  public int removeAttachments(Registrar registrar, BeaconId beaconId,
      BeaconAttachment.NamespacedType namespacedType, String attachmentId) {
    Preconditions.checkArgument(registrar != null);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.name));
    Preconditions.checkArgument(beaconId != null);

    RemoveAttachmentsRequest request = new RemoveAttachmentsRequest();
    request.setRegistrar(Convert.registrarToApiary(registrar));
    request.setBeaconId(Convert.beaconIdToApiary(beaconId));
    if (namespacedType != null) {
      request.setNamespace(namespacedType.namespace);
      request.setType(namespacedType.type);
    }
    if (attachmentId != null) {
      request.setAttachmentId(attachmentId);
    }

    try {
      // Use the Apiary client to send the request.
      Log.v(TAG, "Sending request to removeAttachments API method:\n" + request.toPrettyString());
      RemoveAttachmentsResponse response = apiaryClient.removeAttachments(request);
      if (response == null) {
        String errorMsg = "Null response from removeAttachments API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // If the response isn't null, log it.
      Log.v(TAG, "Received response from removeAttachments API method:\n"
          + response.toPrettyString());

      // If the number of deleted is null, throw exception.
      if (response.getNumDeleted() == null) {
        String errorMsg = "Null number of deleted from removeAttachments API method.";
        Log.w(TAG, "with a null number of deleted attachments. That's unexpected!");
        throw new RuntimeException(errorMsg);
      } else {
        // The null check above keeps the count from being unboxed from null. Any non-null value, 0
        // included, is returned as it is.
        return response.getNumDeleted();
      }
    } catch (IOException ioe) {
      Log.w(TAG, "IOException thrown removing beacon attachments.", ioe);

      // re-throw the exception to the caller
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Adds one attachment and returns the attachment the server stored, converted to native form.
   * The registrar is given to Convert along with the attachment. A response without an attachment
   * is treated as an error.
   */
  @Override
  public BeaconAttachment addAttachment(Registrar registrar, BeaconAttachment attachment) {
    Preconditions.checkArgument(registrar != null);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.name));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(registrar.version));
    Preconditions.checkArgument(attachment != null);

    AddAttachmentRequest request = new AddAttachmentRequest();
    request.setAttachment(Convert.beaconAttachmentToApiary(registrar, attachment));

    try {
      // Use the Apiary client to send the request.
      Log.v(TAG, "Sending request to addAttachment API method:\n" + request.toPrettyString());
      AddAttachmentResponse response = apiaryClient.addAttachment(request);
      if (response == null) {
        String errorMsg = "Null response from addAttachment API method.";
        Log.w(TAG, errorMsg);
        throw new RuntimeException(errorMsg);
      }

      // If the response isn't null, convert it to the native Attachment data type
      Log.v(TAG, "Received response from addAttachment API method:\n"
          + response.toPrettyString());
      if (response.getAttachment() == null) {
        String errorMsg = "Null attachment from addAttachment API method.";
        Log.w(TAG, "with a null attachment. That's unexpected!");
        throw new RuntimeException(errorMsg);
      } else {
        return Convert.beaconAttachmentToNative(response.getAttachment());
      }
    } catch (IOException ioe) {
      Log.w(TAG, "IOException thrown adding beacon attachment.", ioe);

      // re-throw the exception to the caller
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Builds a Settings from the context. The overload below takes a Settings object directly.
   */
  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public static Builder newBuilder(Settings settings) {
    return new Builder(settings);
  }

  /**
   * Collects collaborators and HTTP options. setDefaults fills the clock, limiters and
   * initializers, while the override fields stay null until a with* call sets them. build() uses
   * an override when it is non-null, and otherwise falls back to Settings or freshly built
   * objects.
   */
  public static class Builder {
    private Settings settings;

    private GoogleClientRequestInitializer googleClientRequestInitializer;

    private HttpRequestInitializer httpRequestInitializer;

    private Clock clock;

    private RateLimiter sightingRateLimiter;

    private RateLimiter nearbyRateLimiter;

    /**
     * Retries and both timeouts are read by the default HttpRequestInitializer each time a request
     * is initialized, not copied when it is created. with* changes therefore reach requests even
     * after build(). They have no effect once withHttpRequestInitializer replaces that
     * initializer.
     */
    private int httpRetries = 0;

    private int httpConnectTimeoutMs = 5000;

    private int httpReadTimeoutMs = 5000;

    /**
     * Null means not overridden; build() then reads the environment from Settings.
     */
    private BeaconServerClient.Environment overrideEnv;

    private ApiaryClientWrapper overrideApiaryClient;

    private AttachmentCache overrideCache;

    /**
     * Boxed so that null can mean not set, in which case build() asks Settings whether location
     * permission is held.
     */
    private Boolean overrideLocationPerm;

    private Builder(Context context) {
      this.settings = new Settings(context);
      setDefaults();
    }

    private Builder(Settings settings) {
      this.settings = settings;
      setDefaults();
    }

    /**
     * Runs in both constructors after settings is assigned, since the default client request
     * initializer is built from it.
     */
    private void setDefaults() {
      googleClientRequestInitializer = new BeaconServerRequestInitializer(settings);

      clock = new SystemClock();

      sightingRateLimiter = RateLimiter.create(SIGHTING_RATE_LIMIT_QPS);
      nearbyRateLimiter = RateLimiter.create(NEARBY_RATE_LIMIT_QPS);

      httpRequestInitializer = new HttpRequestInitializer() {
        @Override
        public void initialize(HttpRequest request) throws IOException {
          // Retries after an IOException back off exponentially. With the default httpRetries of
          // 0, a failed request is not retried.
          request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(
              new ExponentialBackOff()));
          request.setNumberOfRetries(httpRetries);
          request.setConnectTimeout(httpConnectTimeoutMs);
          request.setReadTimeout(httpReadTimeoutMs);
        }
      };
    }

    /**
     * A new NetHttpTransport and GsonFactory are made on every call. They, the environment and
     * both request initializers are used only when no ApiaryClientWrapper override is present.
     */
    public DefaultBeaconServerClient build() {
      HttpTransport transport = new NetHttpTransport();
      JsonFactory jsonFactory = new GsonFactory();

      Environment env =
          overrideEnv != null
              ? overrideEnv
              : settings.getBeaconServiceEnvironment();

      boolean includeLocationData =
          overrideLocationPerm != null ? overrideLocationPerm : settings.hasLocationPermission();

      ApiaryClientWrapper apiaryClient;
      if (overrideApiaryClient != null) {
        apiaryClient = overrideApiaryClient;
      } else {
        ProximityBeacon client =
            new ProximityBeacon.Builder(transport, jsonFactory, httpRequestInitializer)
                .setRootUrl(env.getRootUrl())
                .setGoogleClientRequestInitializer(googleClientRequestInitializer).build();
        apiaryClient = new DefaultApiaryClientWrapper(client);
      }

      AttachmentCache attachmentCache;
      if (overrideCache != null) {
        attachmentCache = overrideCache;
      } else {
        // The default cache is given the builder's clock as it is at this point. withClock must be
        // called before build() to reach the cache as well as observation timestamps.
        attachmentCache = new AttachmentCacheImpl(clock, settings);
      }

      return new DefaultBeaconServerClient(includeLocationData, attachmentCache, apiaryClient,
          clock, sightingRateLimiter, nearbyRateLimiter);
    }

    public Builder withLocationPermission(boolean hasLocationPermission) {
      this.overrideLocationPerm = hasLocationPermission;
      return this;
    }

    public Builder withBeaconServiceEnvironment(Environment env) {
      this.overrideEnv = env;
      return this;
    }

    public Builder withClock(Clock clock) {
      this.clock = clock;
      return this;
    }

    /**
     * Replaces the default initializer entirely, which drops this builder's back-off handler,
     * retry count and timeouts.
     */
    public Builder withHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      this.httpRequestInitializer = httpRequestInitializer;
      return this;
    }

    public Builder withGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      this.googleClientRequestInitializer = googleClientRequestInitializer;
      return this;
    }

    /**
     * With a cache injected, the default is never built, so the builder's Settings and clock are
     * not passed to any cache.
     */
    public Builder withAttachmentCache(AttachmentCache attachmentCache) {
      this.overrideCache = attachmentCache;
      return this;
    }

    public Builder withApiaryClientWrapper(ApiaryClientWrapper apiaryClient) {
      this.overrideApiaryClient = apiaryClient;
      return this;
    }

    public Builder withSightingRateLimiter(RateLimiter rateLimiter) {
      this.sightingRateLimiter = rateLimiter;
      return this;
    }

    public Builder withNearbyRateLimiter(RateLimiter rateLimiter) {
      this.nearbyRateLimiter = rateLimiter;
      return this;
    }

    /**
     * The number of retries after an IOException. It takes effect only through the default request
     * initializer.
     */
    public Builder withHttpRetries(int retries) {
      this.httpRetries = retries;
      return this;
    }

    public Builder withHttpConnectTimeoutMs(int connectTimeoutMs) {
      this.httpConnectTimeoutMs = connectTimeoutMs;
      return this;
    }

    public Builder withHttpReadTimeoutMs(int readTimeoutMs) {
      this.httpReadTimeoutMs = readTimeoutMs;
      return this;
    }
  }

  /**
   * Interface adapter over the Apiary client calls.
   */
  interface ApiaryClientWrapper {
    /**
     * Each method sends one request and returns the parsed response, or throws IOException. The
     * client treats a null return as an error.
     */
    GetInfoForObservedBeaconsResponse getInfoForObservedBeacons(
        GetInfoForObservedBeaconsRequest req) throws IOException;

    GetInfoForNearbyBeaconsResponse getInfoForNearbyBeacons(GetInfoForNearbyBeaconsRequest req)
        throws IOException;

    RegisterBeaconResponse registerBeacon(RegisterBeaconRequest req) throws IOException;

    GetBeaconsResponse getBeacons(GetBeaconsRequest req) throws IOException;

    DeactivateBeaconResponse deactivateBeacon(DeactivateBeaconRequest req) throws IOException;

    UpdateBeaconResponse updateBeacon(UpdateBeaconRequest req) throws IOException;

    AddAttachmentResponse addAttachment(AddAttachmentRequest req) throws IOException;

    RemoveAttachmentsResponse removeAttachments(RemoveAttachmentsRequest req)
        throws IOException;

    GetAttachmentsResponse getAttachments(GetAttachmentsRequest req) throws IOException;
  }

  /**
   * Default {@link ApiaryClientWrapper} implementation that calls methods on
   * the underlying Apiary client object.
   */
  private static class DefaultApiaryClientWrapper implements ApiaryClientWrapper {
    private final ProximityBeacon client;

    public DefaultApiaryClientWrapper(ProximityBeacon client) {
      this.client = client;
    }

    /**
     * Observed and nearby lookups go through serve(), and every management call below goes through
     * manage(). execute() performs the HTTP call on the calling thread.
     */
    @Override
    public GetInfoForObservedBeaconsResponse getInfoForObservedBeacons(
        GetInfoForObservedBeaconsRequest req) throws IOException {
      return client.serve().observedbeacons(req).execute();
    }

    @Override
    public GetInfoForNearbyBeaconsResponse getInfoForNearbyBeacons(
        GetInfoForNearbyBeaconsRequest req)
        throws IOException {
      return client.serve().nearbybeacons(req).execute();
    }

    @Override
    public RegisterBeaconResponse registerBeacon(RegisterBeaconRequest req) throws IOException {
      return client.manage().registerbeacon(req).execute();
    }

    @Override
    public GetBeaconsResponse getBeacons(GetBeaconsRequest req) throws IOException {
      return client.manage().getbeacons(req).execute();
    }

    @Override
    public DeactivateBeaconResponse deactivateBeacon(DeactivateBeaconRequest req)
        throws IOException {
      return client.manage().deactivatebeacon(req).execute();
    }

    @Override
    public UpdateBeaconResponse updateBeacon(UpdateBeaconRequest req) throws IOException {
      return client.manage().updatebeacon(req).execute();
    }

    @Override
    public AddAttachmentResponse addAttachment(AddAttachmentRequest req) throws IOException {
      return client.manage().addattachment(req).execute();
    }

    @Override
    public RemoveAttachmentsResponse removeAttachments(RemoveAttachmentsRequest req)
        throws IOException {
      return client.manage().removeattachments(req).execute();
    }

    @Override
    public GetAttachmentsResponse getAttachments(GetAttachmentsRequest req) throws IOException {
      return client.manage().getattachments(req).execute();
    }
  }
}
