package com.google.android.libraries.location.beacon.shared;

import android.util.Log;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.ScanResult;
import com.google.android.libraries.bluetoothle.scan.beacon.BeaconDecoder;
import com.google.android.libraries.bluetoothle.scan.beacon.BeaconDecoderFactory;
import com.google.android.libraries.bluetoothle.scan.beacon.ZipBeaconV2Decoder;

import java.util.Arrays;

/**
 * Utility class for beacon APIs.
 *
 * <p>This class contains static utility methods that operate on standardized formats
 * for exchanging information about beacons.
 */
public class BeaconUtils {
  private static final String TAG = BeaconUtils.class.getSimpleName();

  /**
   * One shared factory serves every decoder lookup made through getBeaconDecoder.
   */
  private static final BeaconDecoderFactory DECODER_FACTORY = new BeaconDecoderFactory();

  static final int GBV3_TLM_START = 35;
  static final int GBV3_TLM_END = 57;

  private BeaconUtils() {}

  /**
   * Extracts the beacon ID from a BLE scan record.
   *
   * @param scanRecord Bytes from a BLE scan record.
   * @return The BeaconId, or null if the scanRecord does not contain a valid beacon ID.
   */
  public static BeaconId extractBeaconId(byte[] scanRecord) {
    // A null array gives a null record and then a null decoder, so the result is null rather than
    // an exception.
    ScanRecord sr = parseFromBytes(scanRecord);
    BeaconDecoder decoder = getBeaconDecoder(sr);

    BeaconId beaconId = null;
    if (decoder != null) {
      // A decoder can be found but still yield no id bytes; that case also returns null.
      byte[] beaconIdBytes = decoder.getBeaconIdBytes(sr);
      if (beaconIdBytes != null) {
        beaconId = new BeaconId(decoder.getBeaconIdType(), beaconIdBytes);
      }
    }
    return beaconId;
  }

  /**
   * Extracts the telemetry data from a BLE scan record.
   *
   * @param scanRecord Bytes from a BLE scan record.
   * @return GBeacon V3 telemetry data, or an empty array if no telemetry data is present.
   */
  public static byte[] extractTelemetry(byte[] scanRecord) {
    ScanRecord sr = parseFromBytes(scanRecord);
    return extractTelemetry(sr);
  }

  /**
   * Extracts the telemetry data from a BLE scan record.
   *
   * @param sr BLE scan record.
   * @return GBeacon V3 telemetry data, or an empty array if no telemetry data is present.
   */
  public static byte[] extractTelemetry(ScanRecord sr) {
    BeaconDecoder decoder = getBeaconDecoder(sr);
    // This never returns null: no decoder, or a decoder with no telemetry, both give an empty
    // array.
    byte[] tlm = (decoder == null) ? new byte[0] : decoder.getTelemetry(sr);
    return (tlm != null) ? tlm : new byte[0];
  }

  /**
   * Checks if the advertisement is an GBeacon (without specifying version).
   *
   * @param scanRecord Bytes from a BLE scan record.
   * @return true if the scan record contains an advertisement that implies GBeacon-ness.
   */
  public static boolean isGBeacon(byte[] scanRecord) {
    return detectGBeaconVersion(scanRecord) != -1;
  }

  /**
   * Detects the type version of an GBeacon.
   *
   * @return an int like X*100+Y, where X is the beacon major version number and Y, if non-zero, is
   *     the minor version number; return -1 if not an EddyStone scan record.
   */
  static int detectGBeaconVersion(byte[] scanRecord) {
    // A null array returns -1 here, because no decoder is found, before offset 11 is ever read.
    ScanRecord sr = parseFromBytes(scanRecord);
    BeaconDecoder decoder = getBeaconDecoder(sr);
    if (decoder == null) {
      Log.e(TAG, "failed to create BeaconDecoder from scanRecord");
      return -1; // not an EddyStone scan record
    }

    // Example of the encoding: 101 is major 1, minor 1; 100 is major 1 with no minor.
    if (decoder instanceof ZipBeaconV2Decoder) {
      // Reads offset 11 of the raw bytes passed in, not a field of the parsed record. The values
      // 0x00 and 0x20 must match the switch at the same offset in fromScanRecord.
      switch (scanRecord[11]) {
        case 0x00:
          return 100; // uncompressed v2 frame entry beacon
        case 0x20:
          return 101; // zip v2 frame entry beacon
        default:
          Log.e(TAG, "unknown ZipBeaconV2 frame type: " + String.format("%02x", scanRecord[11]));
          return -1;
      }
    }

    // v3 beacon id types
    switch (decoder.getBeaconIdType()) {
      case 3:
      case 4:
        return 3; // base v3
      default:
        return -1; // not an EddyStone scan record
    }
  }

  /**
   * Parses a BeaconScanResult from a ScanResult.
   *
   * @param result BLE scan result.
   * @return BeaconScanResult, or null if the scanRecord does not contain a valid beacon ID.
   */
  public static BeaconScanResult fromScanResult(ScanResult result) {
    ScanRecord sr = result.getScanRecord();
    return fromScanRecord(sr, result.getRssi());
  }

  /**
   * Parses a BeaconScanResult from a scan record and rssi.
   *
   * @param scanRecord Bytes from a BLE scan record.
   * @param rssi RSSI associated with the scan record.
   * @return BeaconScanResult, or null if the scanRecord does not contain a valid beacon ID.
   */
  public static BeaconScanResult fromScanRecord(byte[] scanRecord, int rssi) {
    ScanRecord sr = parseFromBytes(scanRecord);
    return fromScanRecord(sr, rssi);
  }

  /**
   * Parses a BeaconScanResult from a ScanRecord and RSSI.
   *
   * @param scanRecord BLE scan result.
   * @param rssi RSSI associated with the scan result.
   * @return BeaconScanResult, or null if the scanRecord does not contain a valid beacon ID.
   */
  public static BeaconScanResult fromScanRecord(ScanRecord scanRecord, int rssi) {
    BeaconDecoder decoder = getBeaconDecoder(scanRecord);
    if (decoder == null) {
      Log.i(TAG, "Cannot decode scanRecord "
          + (scanRecord == null ? null : BeaconUtils.bytesToHex(scanRecord.getBytes(), false)));
      return null;
    }

    final BeaconId beaconId;
    final double distance;
    final int beaconType;

    if (decoder instanceof ZipBeaconV2Decoder) {
      // Same offset and frame values as detectGBeaconVersion; change both together.
      switch (scanRecord.getBytes()[11]) {
        case 0x00:
          beaconType = 100;
          byte[] beaconIdBytes = decoder.getBeaconIdBytes(scanRecord);
          beaconId = new BeaconId(beaconType, beaconIdBytes);
          distance = decoder.getDistanceForRssi(scanRecord, rssi);
          break;

        case 0x20:
          // This frame type gets an empty id, and its range is built from -1.0 instead of a
          // distance from the RSSI.
          beaconType = 101;
          beaconId = new BeaconId(beaconType, new byte[0]);
          distance = -1.0;
          break;

        // Other frame values return null, so the result and detectGBeaconVersion both reject them.
        default:
          Log.i(
              TAG,
              "Cannot decode scanRecord " + bytesToHex(scanRecord.getBytes(), false));
          return null;
      }
    } else {
      byte[] beaconIdBytes = decoder.getBeaconIdBytes(scanRecord);
      beaconType = decoder.getBeaconIdType();
      beaconId = new BeaconId(beaconType, beaconIdBytes);
      distance = decoder.getDistanceForRssi(scanRecord, rssi);
    }

    BeaconRange range = new BeaconRange(distance);

    // Telemetry is never null here, so the result always carries at least an empty array.
    byte[] telemetryBytes = extractTelemetry(scanRecord);

    return new BeaconScanResult(beaconId, rssi, scanRecord.getBytes(), range, telemetryBytes);
  }

  /**
   * Simple utility that formats a byte array in a hex string.
   *
   * @param bytes the byte array
   * @param prefix whether to prefix with '0x'
   */
  public static String bytesToHex(byte[] bytes, boolean prefix) {
    // Null input gives null; an empty array gives "" or "0x".
    if (bytes == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder(prefix ? "0x" : "");
    for (byte b : bytes) {
      // For a negative byte, %02x prints the unsigned value, so (byte) -1 becomes "ff", never a
      // sign.
      sb.append(String.format("%02x", b));
    }

    return sb.toString();
  }

  /**
   * Derives an iBeacon major from the bytes of a GBeacon id.
   *
   * @param gBeaconIdBytes bytes of the encoded namespace/address part of a GBeacon id
   * @return iBeacon major as derived by the iBeacon-major-minor2uuid scheme
   */
  public static int iBeaconMajorForGBeaconIdBytes(byte[] gBeaconIdBytes) {
    byte[] majorBytes = iBeaconMajorBytesForGBeaconIdBytes(gBeaconIdBytes);
    return intFromBytes(majorBytes);
  }
  /**
   * Derives an iBeacon minor from the bytes of a GBeacon id.
   *
   * @param gBeaconIdBytes bytes of the encoded namespace/address part of a GBeacon id
   * @return iBeacon minor as derived by the iBeacon-major-minor2uuid scheme
   */
  public static int iBeaconMinorForGBeaconIdBytes(byte[] gBeaconIdBytes) {
    byte[] minorBytes = iBeaconMinorBytesForGBeaconIdBytes(gBeaconIdBytes);
    return intFromBytes(minorBytes);
  }

  /**
   * Major is the two bytes before the last two. For an id ending 12 34 56 78, major is 0x1234 =
   * 4660 and minor is 0x5678 = 22136. Ids shorter than four bytes throw
   * ArrayIndexOutOfBoundsException.
   */
  public static byte[] iBeaconMajorBytesForGBeaconIdBytes(byte[] gBeaconIdBytes) {
    return Arrays.copyOfRange(
        gBeaconIdBytes, gBeaconIdBytes.length - 4, gBeaconIdBytes.length - 2);
  }

  public static byte[] iBeaconMinorBytesForGBeaconIdBytes(byte[] gBeaconIdBytes) {
    // Minor is the last two bytes; an id shorter than two bytes throws.
    return Arrays.copyOfRange(
        gBeaconIdBytes, gBeaconIdBytes.length - 2, gBeaconIdBytes.length);
  }

  private static ScanRecord parseFromBytes(byte[] scanRecord) {
    return scanRecord == null ? null : ScanRecord.parseFromBytes(scanRecord);
  }

  private static BeaconDecoder getBeaconDecoder(ScanRecord scanRecord) {
    return scanRecord == null ? null : DECODER_FACTORY.getBeaconDecoder(scanRecord);
  }

  /**
   * Big-endian: each byte shifts earlier bytes up by 8. The bytes {0xFF, 0xFE} give 65534. Inputs
   * longer than four bytes would shift the high bytes out.
   */
  private static int intFromBytes(byte[] bytes) {
    int result = 0;
    for (int i = 0; i < bytes.length; i++) {
      result <<= 8;
      // The mask stops a negative byte from sign-extending and setting every higher bit.
      result |= bytes[i] & 0xFF;
    }
    return result;
  }
}
