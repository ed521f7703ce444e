/*
 * Decodes a beacon format carried as service data under the 16-bit code FEF4, reading its fields
 * from fixed offsets, while telemetry comes from a separate manufacturer-specific entry. The
 * layout is a header byte at 0, TX power at 2, a 10-byte UUID portion at 3..12 and a 6-byte ID at
 * 13..18, hence the 19-byte minimum. Accessors fetch the service data again on each call without
 * re-checking it, so they rely on isValid having accepted the record. The static filter data and
 * mask feed BeaconFilterBuilder.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.util.AdvertisingData;

import java.util.Arrays;
import java.util.UUID;

/**
 * Decoder of Google beacon packets.
 */
public class GoogleBeaconV3Decoder extends BeaconDecoder {
  public static final short MANUFACTURER_CODE = (short) 0x00e0;
  public static final short SERVICE_DATA_CODE = (short) 0xfef4;
  /**
   * This is the 16-bit code FEF4 expanded with the Bluetooth base UUID, the form getServiceData
   * lookups take.
   */
  public static final String SERVICE_DATA_UUID = "0000FEF4-0000-1000-8000-00805F9B34FB";
  public static final ParcelUuid SERVICE_DATA_PARCELUUID =
      ParcelUuid.fromString(SERVICE_DATA_UUID);
  /**
   * This is 13 + 6, because the ID ending at offset 18 is the last field read.
   */
  private static final int GBEACON_V3_MANUFACTURER_DATA_LENGTH = 0x13; // 19
  private static final byte GBEACON_V3_PAYLOAD_HEADER = 0x00;
  private static final int GBEACON_V3_PAYLOAD_HEADER_OFFSET = 0;
  private static final int GBEACON_V3_TX_POWER_OFFSET =
      GBEACON_V3_PAYLOAD_HEADER_OFFSET + 2;
  private static final int GBEACON_V3_UUID_OFFSET =
      GBEACON_V3_TX_POWER_OFFSET + 1;
  /**
   * 3 + 10 = 13, so the ID starts right after the 10 UUID bytes.
   */
  private static final int GBEACON_V3_ID_OFFSET =
      GBEACON_V3_UUID_OFFSET + 10;
  private static final int GBEACON_V3_ID_SIZE = 6;
  private static final int GBEACON_V3_UUID_SIZE_MSB = 2;
  private static final int GBEACON_V3_UUID_SIZE_LSB = 8;

  // Parameters used for hardware filtering.
  private static final byte[] FILTER_DATA = {GBEACON_V3_PAYLOAD_HEADER};
  private static final byte[] FILTER_DATA_MASK = {(byte) 0xff};

  /**
   * Validate the given Beacon scan record.
   *
   * The scan record is assumed to be valid if the header matches the GBeacon,
   * and if it contains valid ID.
   */
  public static boolean isValid(ScanRecord scanRecord) {
    byte[] b = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // Longer service data is accepted, and only the first byte's value is checked.
    return b != null && b.length >= GBEACON_V3_MANUFACTURER_DATA_LENGTH &&
        b[GBEACON_V3_PAYLOAD_HEADER_OFFSET] == GBEACON_V3_PAYLOAD_HEADER;
  }

  @Override
  public Integer getReceivedRssiPower(ScanRecord scanRecord, int measuredRssi) {
    return Integer.valueOf(measuredRssi);
  }

  @Override
  public ParcelUuid getBeaconUUID(ScanRecord scanRecord) {
    byte[] advertisingData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);

    // Only 2 bytes (3..4) go into the high half, so its upper 48 bits are zero, while bytes 5..12
    // fill the low half.
    long mostSignificantBits =
        AdvertisingData.getBytesBigEndianAsLong(
            advertisingData, GBEACON_V3_UUID_OFFSET, GBEACON_V3_UUID_SIZE_MSB);

    long leastSignificantBits =
        AdvertisingData.getBytesBigEndianAsLong(
        advertisingData, GBEACON_V3_UUID_OFFSET + GBEACON_V3_UUID_SIZE_MSB,
                GBEACON_V3_UUID_SIZE_LSB);

    return new ParcelUuid(new UUID(mostSignificantBits, leastSignificantBits));
  }

  @Override
  public Long getBeaconInstance(ScanRecord scanRecord) {
    byte[] advertisingData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    return AdvertisingData.getBytesBigEndianAsLong(
        advertisingData, GBEACON_V3_ID_OFFSET, GBEACON_V3_ID_SIZE);
  }

  @Override
  public int getBeaconIdType() {
    return BeaconIdType.GBEACON_V3_STABLE;
  }

  @Override
  public byte[] getBeaconIdBytes(ScanRecord scanRecord) {
    byte[] manufacturerData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // The result is 16 bytes: the 10 UUID bytes followed by the 6 ID bytes, with the header and TX
    // power left out.
    byte[] id = new byte[GBEACON_V3_UUID_SIZE_MSB + GBEACON_V3_UUID_SIZE_LSB + GBEACON_V3_ID_SIZE];
    System.arraycopy(
        manufacturerData, GBEACON_V3_UUID_OFFSET, id, 0, GBEACON_V3_UUID_SIZE_MSB +
                GBEACON_V3_UUID_SIZE_LSB);
    System.arraycopy(manufacturerData, GBEACON_V3_ID_OFFSET, id,
            GBEACON_V3_UUID_SIZE_MSB + GBEACON_V3_UUID_SIZE_LSB, GBEACON_V3_ID_SIZE);
    return id;
  }

  @Override
  public Integer getCalibratedBeaconTxPower(ScanRecord scanRecord) {
    byte[] manufacturerData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);

    // The byte is signed, so 0xC5 becomes -59.
    int calibratedTxPower =
        manufacturerData[GBEACON_V3_TX_POWER_OFFSET];

    return Integer.valueOf(calibratedTxPower);
  }

  @Override
  public byte[] getTelemetry(ScanRecord scanRecord) {
    byte[] telemetry = null;
    // Telemetry comes from manufacturer data, not from the service data the other accessors read.
    byte[] data = scanRecord.getManufacturerSpecificData(MANUFACTURER_CODE);
    if (data != null && data.length > 0) {
      // The first byte holds the length of the telemetry that follows.
      int telemetryLength = data[0] & 0xff;
      // Masking keeps the length in 0..255, so 0x80 means 128. For example, {3, a, b, c, d}
      // returns {a, b, c} and ignores the trailing byte, a length of 5 with only 3 bytes after it
      // returns null, and a length of 0 yields an empty array.
      if (data.length >= 1 + telemetryLength) {
        telemetry = Arrays.copyOfRange(data, 1, 1 + telemetryLength);
      }
    }
    return telemetry;
  }

  public static byte[] getFilterData() {
    // These return the shared static arrays, not copies, so callers must not modify them.
    return FILTER_DATA;
  }

  public static byte[] getFilterMask() {
    return FILTER_DATA_MASK;
  }
}
