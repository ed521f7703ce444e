/*
 * Recognizes advertisements whose only manufacturer-specific entry is a 24-byte AltBeacon payload,
 * and reads fields from fixed offsets in that entry. Each accessor fetches the entry again through
 * getManufacturerData and indexes it directly, so callers are expected to have passed the record
 * through isValid first, as BeaconDecoderFactory does. The payload holds a 2-byte code, then a
 * 20-byte ID, then the reference RSSI byte at offset 22. The ID splits into a 16-byte UUID and a
 * 4-byte instance.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.util.AdvertisingData;

import java.util.UUID;

/**
 * Decoder of AltBeacon beacon packets.
 */
public class AltBeaconDecoder extends BeaconDecoder {
  public static final byte[] ALTBEACON_CODE = {-66, -84};
  private static final int ALTBEACON_DATA_LENGTH = 24;
  private static final int ALTBEACON_CODE_OFFSET = 0;
  private static final int ALTBEACON_ID_OFFSET = 2;
  private static final int ALTBEACON_ID_LENGTH = 20;
  private static final int ALTBEACON_UUID_LENGTH = 16;
  private static final int ALTBEACON_UUID_HALF_LENGTH = ALTBEACON_UUID_LENGTH / 2;
  /**
   * 2 + 20 = 22, so the reference RSSI sits right after the ID, and byte 23 is the last byte of
   * the 24-byte payload.
   */
  private static final int ALTBEACON_REFERENCE_RSSI_OFFSET =
      ALTBEACON_ID_OFFSET + ALTBEACON_ID_LENGTH;
  private static final int ALTBEACON_LENGTH = 27;
  private static final int ALTBEACON_INSTANCE_LENGTH = 4;

  /**
   * Validate the given Beacon scan record.
   *
   * The scan record is assumed to be valid if the header matches the AltBeacon code,
   * and if the manufacturer data has the expected length.
   */
  public static boolean isValid(ScanRecord scanRecord) {
    byte[] b = getManufacturerData(scanRecord);
    // The length must match exactly, so a 23- or 25-byte entry is rejected even when its code
    // bytes match.
    return b != null && b.length == ALTBEACON_DATA_LENGTH && b[ALTBEACON_CODE_OFFSET] ==
        ALTBEACON_CODE[0] && b[ALTBEACON_CODE_OFFSET + 1] == ALTBEACON_CODE[1];
  }

  @Override
  public Integer getReceivedRssiPower(ScanRecord scanRecord, int measuredRssi) {
    return Integer.valueOf(measuredRssi);
  }

  @Override
  public int getBeaconIdType() {
    return BeaconIdType.ALTBEACON;
  }

  @Override
  public byte[] getBeaconIdBytes(ScanRecord scanRecord) {
    // There is no null check, so this relies on isValid having accepted the record.
    byte[] manufacturerData = getManufacturerData(scanRecord);
    byte[] id = new byte[ALTBEACON_ID_LENGTH];
    System.arraycopy(manufacturerData, ALTBEACON_ID_OFFSET, id, 0, ALTBEACON_ID_LENGTH);
    return id;
  }

  @Override
  public Integer getCalibratedBeaconTxPower(ScanRecord scanRecord) {
    byte[] manufacturerData = getManufacturerData(scanRecord);
    // Java bytes are signed, so a stored 0xC5 comes out as -59, which getPathLoss and
    // getDistanceForRssi in BeaconDecoder then use directly.
    int calibratedTxPower = manufacturerData[ALTBEACON_REFERENCE_RSSI_OFFSET];
    return Integer.valueOf(calibratedTxPower);
  }

  @Override
  public ParcelUuid getBeaconUUID(ScanRecord scanRecord) throws IllegalArgumentException {
    byte[] advertisingData = getManufacturerData(scanRecord);

    // Bytes 2..9 form the high half of the UUID and bytes 10..17 the low half, each read
    // big-endian.
    long mostSignificantBits =
        AdvertisingData.getBytesBigEndianAsLong(
            advertisingData, ALTBEACON_ID_OFFSET, ALTBEACON_UUID_HALF_LENGTH);
    long leastSignificantBits =
        AdvertisingData.getBytesBigEndianAsLong(advertisingData,
            ALTBEACON_ID_OFFSET + ALTBEACON_UUID_HALF_LENGTH, ALTBEACON_UUID_HALF_LENGTH);

    return new ParcelUuid(new UUID(mostSignificantBits, leastSignificantBits));
  }

  @Override
  public Long getBeaconInstance(ScanRecord scanRecord) {
    byte[] advertisingData = getManufacturerData(scanRecord);
    // The instance is bytes 18..21, the last 4 bytes of the 20-byte ID.
    return AdvertisingData.getBytesBigEndianAsLong(advertisingData,
        ALTBEACON_ID_OFFSET + ALTBEACON_UUID_LENGTH, ALTBEACON_INSTANCE_LENGTH);
  }

  private static byte[] getManufacturerData(ScanRecord scanRecord) {
    SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
    // The entry is taken without checking its company code, and a record with zero or several
    // manufacturer entries yields null.
    return manufacturerData.size() == 1 ? manufacturerData.valueAt(0) : null;
  }
}
