/*
 * Decodes the TX power, a UUID and a six-byte instance from the SERVICE_DATA_PARCELUUID service
 * data at fixed offsets. isValid first checks the frame type and that the data reaches byte 17.
 * The accessors do no bounds checks of their own, so they rely on isValid having accepted the
 * record.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanRecord;
import com.google.android.libraries.bluetoothle.scan.util.AdvertisingData;

import java.util.UUID;

/**
 * Interprets a V2 ZipBeacon UID frame.
 */
public class ZipBeaconV2UidDecoder extends ZipBeaconV2Decoder {

  private static final int TX_POWER_OFFSET = 1;  // relative to start of service data
  private static final int UUID_OFFSET = 2;  // relative to start of service data
  private static final int UUID_SIZE_MSB = 2;  // in bytes
  private static final int UUID_SIZE_LSB = 8;  // in bytes
  /**
   * 2 + 8 + 2 = 12, the first byte after the UUID-derived fields.
   */
  private static final int ID_OFFSET = UUID_OFFSET + UUID_SIZE_LSB + UUID_SIZE_MSB;
  private static final int ID_SIZE = 6;

  @Override
  public Integer getCalibratedBeaconTxPower(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    return (int) serviceData[TX_POWER_OFFSET];
  }

  @Override
  public Integer getReceivedRssiPower(ScanRecord scanRecord, int rawRssi) {
    return rawRssi;
  }

  @Override
  public ParcelUuid getBeaconUUID(ScanRecord scanRecord) throws IllegalArgumentException {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // Bytes 2–3 are read here and bytes 4–11 below. Since the UUID constructor takes the most
    // significant half first, the two-byte value becomes the UUID's most significant 64-bit half
    // and the eight-byte value the least significant half.
    long uuidLsb = AdvertisingData.getBytesBigEndianAsLong(serviceData, UUID_OFFSET, UUID_SIZE_MSB);
    long uuidMsb = AdvertisingData.getBytesBigEndianAsLong(serviceData, UUID_OFFSET + UUID_SIZE_MSB,
        UUID_SIZE_LSB);
    return new ParcelUuid(new UUID(uuidLsb, uuidMsb));
  }

  @Override
  public Long getBeaconInstance(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    return AdvertisingData.getBytesBigEndianAsLong(serviceData, ID_OFFSET, ID_SIZE);
  }

  @Override
  public int getBeaconIdType() {
    return 3;
  }

  @Override
  public byte[] getBeaconIdBytes(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    // 16 bytes: service data bytes 2–11 go to positions 0–9, then bytes 12–17 to positions 10–15,
    // skipping the frame type and TX power bytes.
    byte[] beaconIdBytes = new byte[UUID_SIZE_LSB + UUID_SIZE_MSB + ID_SIZE];
    System.arraycopy(serviceData, UUID_OFFSET, beaconIdBytes, 0, UUID_SIZE_LSB + UUID_SIZE_MSB);
    System.arraycopy(serviceData, ID_OFFSET, beaconIdBytes, UUID_SIZE_LSB + UUID_SIZE_MSB, ID_SIZE);
    return beaconIdBytes;
  }

  public static boolean isValid(ScanRecord scanRecord) {
    byte[] serviceData = scanRecord.getServiceData(SERVICE_DATA_PARCELUUID);
    if (serviceData == null || serviceData.length < ID_OFFSET + ID_SIZE) {
      return false;
    }
    // frame type byte
    if (serviceData[0] != 0) {
      return false;
    }
    return true;
  }
}
