package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for GetBeaconsRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetBeaconsRequest extends GenericJson {

  /**
   * Specifies a list of beacon IDs to query for beacons.
   * May be {@code null}.
   */
  @Key
  private List<BeaconId> beaconId;

  static {
    // registers the null placeholders for the referenced model types
    Data.nullOf(BeaconId.class);
    Data.nullOf(FeatureIdProto.class);
  }


  /**
   * Specifies circle used for querying beacons.
   * May be {@code null}.
   */
  @Key
  private Circle circle;

  /**
   * Specifies the registrar used for querying beacons.
   * May be {@code null}.
   */
  @Key
  private BeaconRegistrar registrar;

  /**
   * Specifies a list of beacon IDs to query for beacons.
   * @param beaconId beaconId or {@code null} for none
   */
  public GetBeaconsRequest setBeaconId(List<BeaconId> beaconId) {
    // Stores the caller's list itself, so later edits to it change what gets serialized. A null
    // field is left out of the JSON.
    this.beaconId = beaconId;
    return this;
  }

  /**
   * Specifies circle used for querying beacons.
   * @param circle circle or {@code null} for none
   */
  public GetBeaconsRequest setCircle(Circle circle) {
    this.circle = circle;
    return this;
  }

  /**
   * Specifies the registrar used for querying beacons.
   * @param registrar registrar or {@code null} for none
   */
  public GetBeaconsRequest setRegistrar(BeaconRegistrar registrar) {
    this.registrar = registrar;
    return this;
  }

  /**
   * Narrows the return type so set calls can chain. super.set returns this same object, and names
   * that match no field are kept as extra keys.
   */
  @Override
  public GetBeaconsRequest set(String fieldName, Object value) {
    return (GetBeaconsRequest) super.set(fieldName, value);
  }

  /**
   * The copy from super.clone keeps this runtime class, so the cast holds.
   */
  @Override
  public GetBeaconsRequest clone() {
    return (GetBeaconsRequest) super.clone();
  }

}
