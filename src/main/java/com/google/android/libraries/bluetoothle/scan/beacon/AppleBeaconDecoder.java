/*
 * Decodes iBeacon advertisements carried as manufacturer-specific data under MANUFACTURER_CODE,
 * and builds the data and mask pairs that BeaconFilterBuilder passes into scan filters. The
 * payload is a 2-byte header, then a 16-byte UUID at offset 2, a 4-byte instance at 18 and the
 * calibrated TX power byte at 22, which is why 23 bytes are required. Accessors look the entry up
 * again on each call and do not re-check it, so they rely on isValid having accepted the record.
 * Filter arrays are 18 bytes, covering the header and UUID, and the mask selects which of those
 * bytes must match.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.util.AdvertisingData;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Decoder of iBeacon beacon packets.
 */
public class AppleBeaconDecoder extends BeaconDecoder {
  public static final short MANUFACTURER_CODE = 0x004c;
  /**
   * This is 22 + 1, because the TX power byte at offset 22 is the last byte any accessor reads.
   */
  private static final int IBEACON_MANUFACTURER_DATA_LENGTH = 0x17; // 23
  private static final byte IBEACON_PAYLOAD_HEADER_0 = 0x02;
  private static final byte IBEACON_PAYLOAD_HEADER_1 = 0x15;
  private static final int IBEACON_PAYLOAD_HEADER_OFFSET = 0;
  private static final int IBEACON_UUID_OFFSET = 2;
  private static final int IBEACON_INSTANCE_OFFSET = IBEACON_UUID_OFFSET + 16;
  private static final int IBEACON_TX_POWER_OFFSET = IBEACON_INSTANCE_OFFSET + 4;
  private static final int IBEACON_INSTANCE_SIZE_IN_BYTES = 4;
  private static final int UUID_SIZE_IN_BYTES = 16;
  private static final int UUID_HALF_SIZE_IN_BYTES = UUID_SIZE_IN_BYTES / 2;

  // Parameters used for hardware filtering.
  private static final int IBEACON_MASK_LENGTH = 18;  // 2 bytes header + 16 bytes UUID;
  private static final byte[] FILTER_DATA_WITHOUT_UUID = {IBEACON_PAYLOAD_HEADER_0,
      IBEACON_PAYLOAD_HEADER_1};
  private static final byte[] FILTER_DATA_MASK_WITHOUT_UUID =  {(byte) 0xff, (byte) 0xff};

  /**
   * Validate the given Beacon scan record.
   *
   * The scan record is assumed to be valid if the header matches the iBeacon,
   * and if it contains valid ID.
   */
  public static boolean isValid(ScanRecord scanRecord) {
    byte[] b = scanRecord.getManufacturerSpecificData(MANUFACTURER_CODE);
    // Longer entries are accepted, and bytes past offset 22 are never read.
    return b != null && b.length >= IBEACON_MANUFACTURER_DATA_LENGTH
      && b[IBEACON_PAYLOAD_HEADER_OFFSET] == IBEACON_PAYLOAD_HEADER_0;
  }

  @Override
  public Integer getReceivedRssiPower(ScanRecord scanRecord, int measuredRssi) {
    return Integer.valueOf(measuredRssi);
  }

  @Override
  public ParcelUuid getBeaconUUID(ScanRecord scanRecord) {
    byte[] advertisingData = scanRecord.getManufacturerSpecificData(MANUFACTURER_CODE);

    // Bytes 2..9 and 10..17 become the high and low halves of the UUID, read big-endian, which is
    // the same order uuidToByteArray writes them in.
    long mostSignificantBits =
        AdvertisingData.getBytesBigEndianAsLong(
            advertisingData, IBEACON_UUID_OFFSET, UUID_HALF_SIZE_IN_BYTES);

    long leastSignificantBits =
        AdvertisingData.getBytesBigEndianAsLong(
        advertisingData, IBEACON_UUID_OFFSET + UUID_HALF_SIZE_IN_BYTES, UUID_HALF_SIZE_IN_BYTES);

    return new ParcelUuid(new UUID(mostSignificantBits, leastSignificantBits));
  }

  @Override
  public Long getBeaconInstance(ScanRecord scanRecord) {
    byte[] advertisingData = scanRecord.getManufacturerSpecificData(MANUFACTURER_CODE);
    return AdvertisingData.getBytesBigEndianAsLong(
        advertisingData, IBEACON_INSTANCE_OFFSET, IBEACON_INSTANCE_SIZE_IN_BYTES);
  }

  @Override
  public int getBeaconIdType() {
    return BeaconIdType.IBEACON;
  }

  @Override
  public byte[] getBeaconIdBytes(ScanRecord scanRecord) {
    byte[] manufacturerData = scanRecord.getManufacturerSpecificData(MANUFACTURER_CODE);
    // The result is 20 bytes: the UUID in positions 0..15 followed by the instance in 16..19, with
    // the header and TX power left out.
    byte[] id = new byte[UUID_SIZE_IN_BYTES + IBEACON_INSTANCE_SIZE_IN_BYTES];
    System.arraycopy(manufacturerData, IBEACON_UUID_OFFSET, id, 0, UUID_SIZE_IN_BYTES);
    System.arraycopy(manufacturerData, IBEACON_INSTANCE_OFFSET, id, UUID_SIZE_IN_BYTES,
        IBEACON_INSTANCE_SIZE_IN_BYTES);
    return id;
  }

  @Override
  public Integer getCalibratedBeaconTxPower(ScanRecord scanRecord) {
    byte[] manufacturerData = scanRecord.getManufacturerSpecificData(MANUFACTURER_CODE);

    int calibratedTxPower =
        manufacturerData[IBEACON_TX_POWER_OFFSET];

    return Integer.valueOf(calibratedTxPower);
  }

  /*
   * Constructs hardware filter data array using the given uuid.
   */
  public static byte[] getFilterData(ParcelUuid uuid) {
    byte[] data = new byte[IBEACON_MASK_LENGTH];
    // The first 2 bytes always start with {0x02,0x15} for iBeacon advertisements.
    data[0] = IBEACON_PAYLOAD_HEADER_0;
    data[1] = IBEACON_PAYLOAD_HEADER_1;
    // With a null UUID, bytes 2..17 stay zero, and getFilterMask(null) zeroes the same bytes, so
    // only the header has to match.
    if (uuid != null) {
      byte[] uuidBytes = uuidToByteArray(uuid);
      for (int i = 0; i < uuidBytes.length; ++i) {
        data[i + 2] = uuidBytes[i];
      }
    }
    return data;
  }

  /*
   * Constructs hardware filter mask using the given uuid.
   */
  public static byte[] getFilterMask(ParcelUuid uuid) {
    byte[] mask = new byte[IBEACON_MASK_LENGTH];
    // The first 2 bytes always start with {0x02,0x15} for iBeacon advertisements.
    mask[0] = (byte) 0xff;
    mask[1] = (byte) 0xff;
    // Mask bytes left at 0 mean those data bytes need not match, so a null UUID still gives a mask
    // of the full 18-byte length.
    if (uuid != null) {
      for (int i = 0; i < UUID_SIZE_IN_BYTES; ++i) {
        mask[i + 2] = (byte) 0xff;
      }
    }
    return mask;
  }

  public static byte[] getFilterDataWithoutUuid() {
    // This returns the shared static array itself, not a copy, so callers must not write into it.
    return FILTER_DATA_WITHOUT_UUID;
  }

  public static byte[] getFilterMaskWithoutUuid() {
    return FILTER_DATA_MASK_WITHOUT_UUID;
  }

  /*
   * Get byte array from Uuid
   */
  private static byte[] uuidToByteArray(ParcelUuid uuid) {
    byte[] byteArray = new byte[UUID_SIZE_IN_BYTES];
    // ByteBuffer defaults to big-endian, so the UUID's high 64 bits land in bytes 0..7 and the low
    // 64 bits in 8..15, matching how getBeaconUUID reads them back.
    ByteBuffer bb = ByteBuffer.wrap(byteArray);
    bb.putLong(uuid.getUuid().getMostSignificantBits());
    bb.putLong(uuid.getUuid().getLeastSignificantBits());
    return bb.array();
  }

}
