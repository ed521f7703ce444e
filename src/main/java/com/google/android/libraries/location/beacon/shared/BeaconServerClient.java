package com.google.android.libraries.location.beacon.shared;

import android.util.Pair;

import com.google.android.libraries.location.beacon.shared.Beacon.LatLon;
import com.google.android.libraries.location.beacon.shared.BeaconAttachment.NamespacedType;

import java.util.List;
import java.util.Set;

/**
 * BeaconServerClient has the necessary methods to access the service for the Beacon
 * server.
 */
public interface BeaconServerClient {

  /**
   * Selects the root URL that requests are built against.
   */
  enum Environment {
    PRODUCTION("https://www.googleapis.com"),
    SANDBOX("https://www-googleapis-test.sandbox.google.com");

    /**
     * Not final so that tests can override it.
     */
    private String rootUrl;

    Environment(String url) {
      this.rootUrl = url;
    }

    public String getRootUrl() {
      return rootUrl;
    }

    /**
     * Enum constants are single shared instances, so this changes the URL for every user of the
     * constant in the process.
     */
    public void setRootUrlForTesting(String urlForTesting) {
      this.rootUrl = urlForTesting;
    }
  }
  /**
   * Thrown when a user tries to register an already registered Beacon.
   */
  class DuplicateBeaconException extends Exception {
    public DuplicateBeaconException(String reason) {
      super(reason);
    }
  }

  /**
   * Thrown when a user tries to perform an operation on a Beacon that hasn't been
   * registered already.
   */
  class BeaconNotFoundException extends Exception {
    public BeaconNotFoundException(String reason) {
      super(reason);
    }
  }

  /**
   * Register a Beacon.
   */
  Beacon registerBeacon(Registrar beaconName, Beacon params) throws DuplicateBeaconException;

  /**
   * Updates data about a Beacon.
   */
  Beacon updateBeacon(Registrar registrar, Beacon beacon) throws BeaconNotFoundException;

  /**
   * Deactivates (deletes) a registered Beacon.
   */
  void deactivateBeacon(Registrar beaconName, BeaconId beaconId) throws BeaconNotFoundException;

  /**
   * Gets registered Beacon data.
   *
   * @return the list of beacons that were found.
   */
  List<Beacon> getBeacons(Registrar beaconName, BeaconId... beaconIds);

  /**
   * Returns the attachments for a given beacon.
   *
   * @param attachmentName the registrar to use
   * @param beaconName the beacon for which to find attachments
   * @param namespacedTypes an {@link Set} of {@link NamespacedType} specifying the attachment types
   *     to return.
   * @return a list of matching attachments
   */
  List<BeaconAttachment> getAttachments(
      Registrar attachmentName, BeaconId beaconName, Set<NamespacedType> namespacedTypes);

  /**
   * Adds attachments for a Beacon.
   */
  BeaconAttachment addAttachment(Registrar beaconName, BeaconAttachment params);

  /**
   * Delete the specified attachments.
   */
  int removeAttachments(
      Registrar beaconName, BeaconId beaconId, NamespacedType namespacedType, String projectId);

  /**
   * Return information prefetched for calculations made on the client.
   *
   * @param location location used to search for beacons
   * @param namespacedTypes
   *     the specification of attachment types to return with result to the sighted beacon
   * @param maxNumberOfBeacons the maximum number of beacons to return in the search
   * @return a Pair where the first element is {@link List} of nearby beacons, and a
   * {@link RefreshOptions}.
   */
  Pair<List<Beacon>, RefreshOptions> getInfoForNearbyBeacons(
      LatLon location, Set<NamespacedType> namespacedTypes, int maxNumberOfBeacons);

  /**
   * Return information prefetched for calculations made on the client.
   *
   * @param location location used to search for beacons
   * @param namespacedTypes the specification of the attachment type to return with
   * result to the sighted beacon
   * @return a Pair where the first element is {@link List} of nearby beacons, and a
   * {@link RefreshOptions}.
   */
  @Deprecated
  Pair<List<Beacon>, RefreshOptions> getInfoForNearbyBeacons(
      LatLon location, Set<NamespacedType> namespacedTypes);


  /**
   * Gets registered Beacon data for beacons within the given circle.
   *
   * @param beaconNamespace the registrar to use
   * @param center The center of the search circle.
   * @param radiusInMeters The radius of the search circle.
   * @return the list of beacons that were found.
   */
  List<Beacon> getBeaconsInCircle(Registrar beaconNamespace, LatLon center, float radiusInMeters);

  /**
   * Performs a sighting and returns the matching attachments.
   *
   * @param scanResults a {@link List} of {@link BeaconScanResult}s representing the set of
   * latest scan results available.
   * @param namespacedTypes the specification of an attachment type to return with
   * result to the sighted beacon.
   * @return the {@link List} of {@link BeaconAttachment}s that match the current sighting
   */
  List<BeaconAttachment> sightBeacons(
      List<BeaconScanResult> scanResults, Set<NamespacedType> namespacedTypes);
}
