/*
 * Checks and slices a telemetry frame from the SERVICE_DATA_PARCELUUID service data.
 * supportsBeaconIdAndTxPower reports false and each ID and power accessor returns null, so
 * getTelemetry is the only decoded output. getTelemetry indexes the data directly and relies on
 * isValid having confirmed its length.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;

import java.util.Arrays;

/**
 * Decodes a V2 ZipBeacon TLM frame (telemetry data).
 */
public class ZipBeaconV2TlmDecoder extends ZipBeaconV2Decoder {

  private static final int TLM_OFFSET = 1;
  private static final int TLM_END = 13;  // inclusive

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
  public byte[] getTelemetry(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // The end index of copyOfRange is exclusive, hence TLM_END + 1: bytes 1 through 13 are
    // returned, 13 bytes in all.
    return Arrays.copyOfRange(serviceData, TLM_OFFSET, TLM_END + 1);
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
    // Byte 13 must exist, so at least 14 bytes are needed.
    if (serviceData == null || serviceData.length < TLM_END + 1) {
      return false;
    }
    // frame type byte
    if (serviceData[0] != 32) {
      return false;
    }
    return true;
  }
}
