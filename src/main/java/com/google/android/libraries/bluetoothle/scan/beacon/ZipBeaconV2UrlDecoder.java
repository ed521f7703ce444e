/*
 * Recognises a frame in the SERVICE_DATA_PARCELUUID service data only by its first byte. No field
 * is decoded: the UUID, instance, TX power and ID byte accessors return null, getBeaconIdType
 * returns 0, supportsBeaconIdAndTxPower returns false, and only the raw RSSI passes through.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;

/**
 * Interprets a V2 ZipBeacon URL frame.
 */
public class ZipBeaconV2UrlDecoder extends ZipBeaconV2Decoder {
  @Override
  public boolean supportsBeaconIdAndTxPower(ScanRecord scanRecord) {
    return false;
  }

  @Override
  public Integer getCalibratedBeaconTxPower(ScanRecord scanRecord) {
    return null;
  }

  @Override
  public Integer getReceivedRssiPower(ScanRecord scanRecord, int rawRssi) {
    return rawRssi;
  }

  @Override
  public ParcelUuid getBeaconUUID(ScanRecord scanRecord)
      throws IllegalArgumentException {
    return null;
  }

  @Override
  public Long getBeaconInstance(ScanRecord scanRecord) {
    return null;
  }

  @Override
  public int getBeaconIdType() {
    return 0;
  }

  @Override
  public byte[] getBeaconIdBytes(ScanRecord scanRecord) {
    return null;
  }

  public static boolean isValid(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // Only the frame type byte is read, so a single byte is enough; the rest of the payload is not
    // checked.
    if (serviceData == null || serviceData.length < 1) {
      return false;
    }
    // frame type byte
    if (serviceData[0] != 16) {
      return false;
    }
    return true;
  }
}
