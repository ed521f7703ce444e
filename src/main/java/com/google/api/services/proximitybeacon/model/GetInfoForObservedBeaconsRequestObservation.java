package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Base64;
import com.google.api.client.util.Key;

import java.math.BigInteger;

/**
 * Model definition for GetInfoForObservedBeaconsRequestObservation.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class GetInfoForObservedBeaconsRequestObservation extends GenericJson {

  /**
   * The ID of a Beacon that was observed.
   * The value may be {@code null}.
   */
  @Key
  private BeaconId beaconId;

  /**
   * Telemetry data that was observed alongside the Beacon.
   * The value is encoded as {@code byte[]} in Base64url format and
   * is {@code null} if not present.
   */
  @Key
  private String telemetry;

  /**
   * The timestamp of the observation, in milliseconds.
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private BigInteger timestampMs;

  /**
   * The ID of a Beacon that was observed.
   * @param beaconId beaconId or {@code null} for none
   */
  public GetInfoForObservedBeaconsRequestObservation setBeaconId(BeaconId beaconId) {
    // Stores the given object by reference. A null leaves beaconId out of the JSON.
    this.beaconId = beaconId;
    return this;
  }

  /**
   * Telemetry data that was observed alongside the Beacon.
   * The value is written as {@code byte[]} in Base64url format and
   * is {@code null} if not present.
   * @param telemetry telemetry or {@code null} for none
   */
  public GetInfoForObservedBeaconsRequestObservation encodeTelemetry(byte[] telemetry) {
    // Stored as unpadded URL-safe Base64. For example, the bytes 0xFB 0xFF become "-_8" rather
    // than the standard "+/8=".
    this.telemetry = Base64.encodeBase64URLSafeString(telemetry);
    return this;
  }

  /**
   * The timestamp of the observation, in milliseconds.
   * @param timestampMs timestampMs or {@code null} for none
   */
  public GetInfoForObservedBeaconsRequestObservation setTimestampMs(BigInteger timestampMs) {
    // Because of @JsonString the value is written as a JSON string, so 12345 becomes "12345".
    // Large values keep every digit instead of being read back as a rounded double.
    this.timestampMs = timestampMs;
    return this;
  }

  @Override
  public GetInfoForObservedBeaconsRequestObservation set(String fieldName, Object value) {
    return (GetInfoForObservedBeaconsRequestObservation) super.set(fieldName, value);
  }

  @Override
  public GetInfoForObservedBeaconsRequestObservation clone() {
    return (GetInfoForObservedBeaconsRequestObservation) super.clone();
  }

}
