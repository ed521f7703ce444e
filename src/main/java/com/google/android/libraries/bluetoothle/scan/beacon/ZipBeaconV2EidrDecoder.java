/*
 * Reads a frame from the SERVICE_DATA_PARCELUUID service data. isValid checks its length and frame
 * type byte, then the accessors read fixed offsets with no bounds checks of their own, so they
 * rely on isValid having accepted the record first. Only the TX power and the six ID bytes are
 * decoded; the UUID and instance come back null, and RSSI passes through unchanged.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;

/**
 * Interprets a V2 ZipBeacon EID frame.
 */
public class ZipBeaconV2EidrDecoder extends ZipBeaconV2Decoder {

  private static final int TX_POWER_OFFSET = 1;  // relative to start of service data
  private static final int EID_OFFSET = 2;  // relative to start of service data
  private static final int EID_SIZE = 6;

  @Override
  public Integer getCalibratedBeaconTxPower(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // The cast keeps the byte's sign, so a stored 0xEC yields -20.
    return (int) serviceData[TX_POWER_OFFSET];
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
    return 4;
  }

  @Override
  public byte[] getBeaconIdBytes(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    byte[] beaconIdBytes = new byte[EID_SIZE];
    System.arraycopy(serviceData, EID_OFFSET, beaconIdBytes, 0, EID_SIZE);
    return beaconIdBytes;
  }

  public static boolean isValid(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // The EID ends at byte 7, so at least 8 bytes are required.
    if (serviceData == null || serviceData.length < EID_OFFSET + EID_SIZE) {
      return false;
    }
    // frame type byte
    if (serviceData[0] != 48) {
      return false;
    }
    return true;
  }
}
