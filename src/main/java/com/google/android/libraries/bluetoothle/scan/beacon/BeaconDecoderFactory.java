/*
 * Picks the decoder for a scan record by asking each format's static isValid in a fixed order and
 * returning the first match, or null when none accepts it. The seven decoders are created once per
 * factory and shared across all calls.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;

/** Factory for creating Beacon Decoders. */
public class BeaconDecoderFactory {

  /**
   * The same instance is returned for every matching record, so decoders must not keep per-record
   * state.
   */
  private final AppleBeaconDecoder iBeaconDecoder = new AppleBeaconDecoder();
  private final GoogleBeaconV3Decoder gBeaconV3Decoder = new GoogleBeaconV3Decoder();
  private final AltBeaconDecoder altBeaconDecoder = new AltBeaconDecoder();
  private final ZipBeaconV2UidDecoder zipBeaconV2UidDecoder = new ZipBeaconV2UidDecoder();
  private final ZipBeaconV2UrlDecoder zipBeaconV2UrlDecoder = new ZipBeaconV2UrlDecoder();
  private final ZipBeaconV2TlmDecoder zipBeaconV2TlmDecoder = new ZipBeaconV2TlmDecoder();
  private final ZipBeaconV2EidrDecoder zipBeaconV2EidrDecoder = new ZipBeaconV2EidrDecoder();

  /**
   * Returns the appropriate decoder for the beacon data.
   */
  public BeaconDecoder getBeaconDecoder(ScanRecord scanRecord) {

    // The order matters only when a record passes more than one check, and in that case the
    // earlier decoder wins.
    if (GoogleBeaconV3Decoder.isValid(scanRecord)) {
      return gBeaconV3Decoder;
    } else if (AppleBeaconDecoder.isValid(scanRecord)) {
      return iBeaconDecoder;
    } else if (AltBeaconDecoder.isValid(scanRecord)) {
      return altBeaconDecoder;
    } else if (ZipBeaconV2UidDecoder.isValid(scanRecord)) {
      return zipBeaconV2UidDecoder;
    } else if (ZipBeaconV2UrlDecoder.isValid(scanRecord)) {
      return zipBeaconV2UrlDecoder;
    } else if (ZipBeaconV2TlmDecoder.isValid(scanRecord)) {
      return zipBeaconV2TlmDecoder;
    } else if (ZipBeaconV2EidrDecoder.isValid(scanRecord)) {
      return zipBeaconV2EidrDecoder;
    } else {
      // A record no format accepts yields null, so callers must check the result before use.
      return null;
    }
  }

  /**
   * @see #getBeaconDecoder(ScanRecord)
   */
  public BeaconDecoder getBeaconDecoder(byte[] scanRecordBytes) {
    // The byte[] form parses the raw advertisement first, then runs the same checks in the same
    // order.
    ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes);
    return getBeaconDecoder(scanRecord);
  }
}
