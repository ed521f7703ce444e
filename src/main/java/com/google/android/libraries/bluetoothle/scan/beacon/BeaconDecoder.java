package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.util.RangingUtils;

/** Base decoder class. */
public abstract class BeaconDecoder {

  /** @return true if this beacon is eligible for permanent BeaconID and deriving TX power. */
  public boolean supportsBeaconIdAndTxPower(ScanRecord scanRecord) {
    // Default for every decoder; subclasses override it to exclude records.
    return true;
  }

  /** @see #supportsBeaconIdAndTxPower(ScanRecord) */
  public final boolean supportsBeaconIdAndTxPower(byte[] scanRecordBytes) {
    // The byte[] overloads are final and only parse and delegate, so subclasses override just the
    // ScanRecord forms.
    ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes);
    return supportsBeaconIdAndTxPower(scanRecord);
  }

  /**
   * Returns the path loss to the beacon.
   *
   * @param scanRecord Beacon advertising data received
   * @param rssi The received Signal Strength Indication
   * @return The path loss to the beacon. null if the calibrated Tx power or the received RSSI
   *     power is not available.
   */
  public Integer getPathLoss(ScanRecord scanRecord, int rssi) {
    // Null when either the calibrated TX power or the received RSSI is null. Example: calibrated
    // -59 and received -70 give 41 + (-59) - (-70) = 52.
    Integer calibratedTxPower = getCalibratedBeaconTxPower(scanRecord);
    if (calibratedTxPower != null) {
      Integer tagRssiPower = getReceivedRssiPower(scanRecord, rssi);

      if (tagRssiPower != null) {
        return Integer.valueOf(41 + calibratedTxPower - tagRssiPower);
      }
    }
    return null;
  }

  /** @see #getPathLoss(ScanRecord, int) */
  public final Integer getPathLoss(byte[] scanRecordBytes, int rssi) {
    ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes);
    return getPathLoss(scanRecord, rssi);
  }

  /**
   * Compute the distance to the beacon in meters based on Received Signal
   * Strength Indication.
   */
  public Double getDistanceForRssi(ScanRecord scanRecord, int rssi) {
    // Same null rules as getPathLoss. The RSSI passes through getReceivedRssiPower first, so a
    // subclass that adjusts it also changes the distance.
    Integer calibratedTxPower = getCalibratedBeaconTxPower(scanRecord);
    if (calibratedTxPower != null) {
      Integer tagRssiPower = getReceivedRssiPower(scanRecord, rssi);
      if (tagRssiPower != null) {
        return Double.valueOf(RangingUtils.distanceFromRssi(tagRssiPower, calibratedTxPower));
      }
    }
    return null;
  }

  /** @see #getDistanceForRssi(ScanRecord, int) */
  public final Double getDistanceForRssi(byte[] scanRecord, int rssi) {
    return getDistanceForRssi(ScanRecord.parseFromBytes(scanRecord), rssi);
  }

  /**
   * Given a distance in meters, estimate the RSSI the beacon would exhibit at that distance.
   *
   * <p>The estimation is based on the Tx power calibrated at 1 meter distance. As such, if a device
   * is observed at 0.5 meter, the estimation would be very far off: it will produce the RSSI that
   * that device would exhibit exactly at 1 meter distance.
   */
  public Integer getRssiForDistance(ScanRecord scanRecord, double distanceMeters) {
    // Uses only the calibrated TX power; getReceivedRssiPower is not consulted here, so any RSSI
    // adjustment a subclass makes does not apply.
    Integer calibratedTxPower = getCalibratedBeaconTxPower(scanRecord);
    return calibratedTxPower == null
        ? null
        : RangingUtils.rssiFromDistance(distanceMeters, calibratedTxPower);
  }

  /** @see #getRssiForDistance(ScanRecord, double) */
  public final Integer getRssiForDistance(byte[] scanRecord, double distanceMeters) {
    return getRssiForDistance(ScanRecord.parseFromBytes(scanRecord), distanceMeters);
  }

  /**
   * Return the calibrated transmission power advertised by the beacon.
   *
   * @param scanRecord scanned beacon record.
   * @return The calibrated transmission value. This is the beacon transmit power labeled as RSSI@1
   *     meter. Null if parsing of transmission power fails.
   */
  public abstract Integer getCalibratedBeaconTxPower(ScanRecord scanRecord);

  /** @see #getCalibratedBeaconTxPower(ScanRecord) */
  public final Integer getCalibratedBeaconTxPower(byte[] scanRecord) {
    return getCalibratedBeaconTxPower(ScanRecord.parseFromBytes(scanRecord));
  }

  /**
   * Return the RSSI power.
   *
   * @param scanRecord scanned beacon record.
   * @param measuredRssi the measured RSSI to adjust if needed
   * @return The received signal strength reading used in Path Loss calculations.
   */
  public abstract Integer getReceivedRssiPower(ScanRecord scanRecord, int measuredRssi);

  /** @see #getReceivedRssiPower(ScanRecord, int) */
  public final Integer getReceivedRssiPower(byte[] scanRecord, int measuredRssi) {
    return getReceivedRssiPower(ScanRecord.parseFromBytes(scanRecord), measuredRssi);
  }

  /** Get telemetry from manufacturer or service data. */
  public byte[] getTelemetry(ScanRecord scanRecord) {
    // Default is no telemetry, so callers must handle null.
    return null;
  }

  /** @see #getTelemetry(ScanRecord) */
  public final byte[] getTelemetry(byte[] scanRecord) {
    return getTelemetry(ScanRecord.parseFromBytes(scanRecord));
  }

  /**
   * Returns the UUID of Eddystone/iBeacon beacon.
   */
  public abstract ParcelUuid getBeaconUUID(ScanRecord advertisingData)
      throws IllegalArgumentException;

  /** @see #getBeaconUUID(ScanRecord) */
  public final ParcelUuid getBeaconUUID(byte[] beaconData)
      throws IllegalArgumentException {
    ScanRecord scanRecord = ScanRecord.parseFromBytes(beaconData);
    return getBeaconUUID(scanRecord);
  }

  /**
   * Returns the Instance of iBeacon/ZipBeacon beacon.
   */
  public abstract Long getBeaconInstance(ScanRecord advertisingData);

  /** @see #getBeaconInstance(ScanRecord) */
  public final Long getBeaconInstance(byte[] beaconData) {
    ScanRecord scanRecord = ScanRecord.parseFromBytes(beaconData);
    return getBeaconInstance(scanRecord);
  }

  /**
   * Get Id type of the beacon.
   *
   * The type must be one of those enumerated in {@link BeaconIdType}, or {@link BeaconIdType#UNKNOWN}.
   */
  public abstract int getBeaconIdType();

  /**
   * Get beacon id bytes.
   */
  public abstract byte[] getBeaconIdBytes(ScanRecord advertisingData);

  /** @see #getBeaconIdBytes(ScanRecord) */
  public final byte[] getBeaconIdBytes(byte[] beaconData) {
    ScanRecord scanRecord = ScanRecord.parseFromBytes(beaconData);
    return getBeaconIdBytes(scanRecord);
  }
}
