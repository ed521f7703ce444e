/*
 * Parses raw advertisement bytes once into tables of service UUIDs, service data keyed by UUID and
 * manufacturer data keyed by company id, and keeps the raw bytes too. parseFromBytes walks the
 * structures in order and dispatches on each type byte. The UUID helpers expand 16- and 32-bit
 * forms onto the base UUID and read 128-bit ones little-endian. The getters only read these
 * tables.
 */
package com.google.android.libraries.bluetoothle.scan;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The fields of a BLE advertisement: a sequence of structures, each a length byte, a type byte
 * and data, as the Bluetooth Core Specification lays out.
 */
public final class ScanRecord {

  private static final int UUIDS_16_PARTIAL = 0x02;
  private static final int UUIDS_16_COMPLETE = 0x03;
  private static final int UUIDS_32_PARTIAL = 0x04;
  private static final int UUIDS_32_COMPLETE = 0x05;
  private static final int UUIDS_128_PARTIAL = 0x06;
  private static final int UUIDS_128_COMPLETE = 0x07;
  private static final int SERVICE_DATA_16 = 0x16;
  private static final int SERVICE_DATA_32 = 0x20;
  private static final int SERVICE_DATA_128 = 0x21;
  private static final int MANUFACTURER_DATA = 0xff;

  /** The Bluetooth base UUID, of which 16- and 32-bit UUIDs are short forms. */
  private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

  private final List<ParcelUuid> serviceUuids;
  private final SparseArray<byte[]> manufacturerSpecificData;
  private final Map<ParcelUuid, byte[]> serviceData;
  private final byte[] bytes;

  private ScanRecord(List<ParcelUuid> serviceUuids,
      SparseArray<byte[]> manufacturerSpecificData, Map<ParcelUuid, byte[]> serviceData,
      byte[] bytes) {
    this.serviceUuids = serviceUuids;
    this.manufacturerSpecificData = manufacturerSpecificData;
    this.serviceData = serviceData;
    this.bytes = bytes;
  }

  /**
   * Parses the advertisement's bytes; structures that run past the end are left out. Returns null
   * for null bytes.
   */
  public static ScanRecord parseFromBytes(byte[] scanRecord) {
    if (scanRecord == null) {
      return null;
    }
    List<ParcelUuid> uuids = new ArrayList<>();
    SparseArray<byte[]> manufacturerData = new SparseArray<>();
    Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
    int position = 0;
    while (position < scanRecord.length) {
      // The length byte counts the type byte and the data but not itself. A zero length ends
      // parsing, and so does a structure that runs past the array; the structures before it are
      // kept.
      int length = scanRecord[position++] & 0xff;
      if (length == 0 || position + length > scanRecord.length) {
        break;
      }
      int type = scanRecord[position] & 0xff;
      int start = position + 1;
      int dataLength = length - 1;
      switch (type) {
        case UUIDS_16_PARTIAL:
        case UUIDS_16_COMPLETE:
          addUuids(scanRecord, start, dataLength, 2, uuids);
          break;
        case UUIDS_32_PARTIAL:
        case UUIDS_32_COMPLETE:
          addUuids(scanRecord, start, dataLength, 4, uuids);
          break;
        case UUIDS_128_PARTIAL:
        case UUIDS_128_COMPLETE:
          addUuids(scanRecord, start, dataLength, 16, uuids);
          break;
        case SERVICE_DATA_16:
        case SERVICE_DATA_32:
        case SERVICE_DATA_128:
          // Service data starts with its service UUID, sized by the type, followed by the payload.
          // A structure too short for its UUID is skipped, and a repeated UUID keeps the last
          // payload.
          int uuidLength = type == SERVICE_DATA_16 ? 2 : type == SERVICE_DATA_32 ? 4 : 16;
          if (dataLength >= uuidLength) {
            serviceData.put(parseUuid(scanRecord, start, uuidLength), Arrays.copyOfRange(
                scanRecord, start + uuidLength, start + dataLength));
          }
          break;
        case MANUFACTURER_DATA:
          if (dataLength >= 2) {
            // The company id is the first two data bytes, little-endian: 0x34 then 0x12 gives
            // 0x1234.
            int manufacturer = (scanRecord[start] & 0xff) | ((scanRecord[start + 1] & 0xff) << 8);
            manufacturerData.put(manufacturer,
                Arrays.copyOfRange(scanRecord, start + 2, start + dataLength));
          }
          break;
        default:
          break;
      }
      // Moves past the type and data to the next length byte; for a structure 03 03 34 12,
      // position goes from 1 to 4.
      position += length;
    }
    // Without any UUID structure the list is null rather than empty, which ScanFilter checks for.
    return new ScanRecord(uuids.isEmpty() ? null : uuids, manufacturerData, serviceData,
        scanRecord);
  }

  private static void addUuids(byte[] bytes, int start, int length, int uuidLength,
      List<ParcelUuid> uuids) {
    // Trailing bytes too few for a whole UUID are dropped; 5 data bytes of 2-byte UUIDs give two
    // UUIDs.
    for (int offset = 0; offset + uuidLength <= length; offset += uuidLength) {
      uuids.add(parseUuid(bytes, start + offset, uuidLength));
    }
  }

  /** Reads a little-endian UUID of 2, 4 or 16 bytes. */
  static ParcelUuid parseUuid(byte[] bytes, int start, int length) {
    if (length == 16) {
      ByteBuffer buffer = ByteBuffer.wrap(bytes, start, 16).order(ByteOrder.LITTLE_ENDIAN);
      // The bytes are the UUID reversed, so read little-endian, the first eight form the low half
      // and the next eight the high half.
      long least = buffer.getLong();
      long most = buffer.getLong();
      return new ParcelUuid(new UUID(most, least));
    }
    long shortUuid = 0;
    // Builds the value from the last byte down, so bytes 0x34 then 0x12 give 0x1234.
    for (int i = length - 1; i >= 0; i--) {
      shortUuid = (shortUuid << 8) | (bytes[start + i] & 0xff);
    }
    // The short value fills the top 32 bits of the base UUID, which are zero there, so 0x1234
    // becomes 00001234-0000-1000-8000-00805F9B34FB.
    return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() | (shortUuid << 32),
        BASE_UUID.getLeastSignificantBits()));
  }

  public List<ParcelUuid> getServiceUuids() {
    return serviceUuids;
  }

  public SparseArray<byte[]> getManufacturerSpecificData() {
    return manufacturerSpecificData;
  }

  public byte[] getManufacturerSpecificData(int manufacturerId) {
    return manufacturerSpecificData.get(manufacturerId);
  }

  public byte[] getServiceData(ParcelUuid serviceDataUuid) {
    return serviceDataUuid == null ? null : serviceData.get(serviceDataUuid);
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public String toString() {
    return "ScanRecord{serviceUuids=" + serviceUuids + ", serviceData=" + serviceData.keySet()
        + "}";
  }
}
