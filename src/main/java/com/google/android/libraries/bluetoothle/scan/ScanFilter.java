/*
 * Holds one advertisement filter's conditions, set through its Builder. matches checks a parsed
 * sighting against them; toOs converts them to the platform filter. A sighting passes only if
 * every set condition holds: the service UUID is listed, and the service data and the manufacturer
 * data each start with a byte prefix under an optional mask. equals compares the filters by
 * content, arrays included.
 */
package com.google.android.libraries.bluetoothle.scan;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Which advertisements a scan reports: those that advertise a service UUID, or whose service or
 * manufacturer data match a prefix under a mask.
 */
public final class ScanFilter {

  private final ParcelUuid serviceUuid;
  private final ParcelUuid serviceDataUuid;
  private final byte[] serviceData;
  private final byte[] serviceDataMask;
  /**
   * A negative id means no manufacturer condition; the Builder starts it at -1.
   */
  private final int manufacturerId;
  private final byte[] manufacturerData;
  private final byte[] manufacturerDataMask;

  private ScanFilter(Builder builder) {
    serviceUuid = builder.serviceUuid;
    serviceDataUuid = builder.serviceDataUuid;
    serviceData = builder.serviceData;
    serviceDataMask = builder.serviceDataMask;
    manufacturerId = builder.manufacturerId;
    manufacturerData = builder.manufacturerData;
    manufacturerDataMask = builder.manufacturerDataMask;
  }

  /** Whether the sighting's advertisement passes every condition of the filter. */
  public boolean matches(ScanResult result) {
    // A sighting without a parsed record never matches, even a filter with no conditions.
    ScanRecord record = result == null ? null : result.getScanRecord();
    if (record == null) {
      return false;
    }
    if (serviceUuid != null) {
      List<ParcelUuid> uuids = record.getServiceUuids();
      if (uuids == null || !uuids.contains(serviceUuid)) {
        return false;
      }
    }
    if (serviceDataUuid != null
        && !matches(serviceData, serviceDataMask, record.getServiceData(serviceDataUuid))) {
      return false;
    }
    // With an id but no data prefix, any manufacturer data under that id passes, since the helper
    // accepts a null prefix once data exists.
    return manufacturerId < 0 || matches(manufacturerData, manufacturerDataMask,
        record.getManufacturerSpecificData(manufacturerId));
  }

  /** Whether the data starts with the prefix, in the bits that the mask (if any) sets. */
  private static boolean matches(byte[] prefix, byte[] mask, byte[] data) {
    if (data == null) {
      return false;
    }
    if (prefix == null) {
      return true;
    }
    // Data shorter than the prefix cannot start with it.
    if (data.length < prefix.length) {
      return false;
    }
    // Example: prefix {0x12, 0x34}, mask {0xff, 0x0f}, data {0x12, 0x74, 0x99}. Byte 0 is equal;
    // byte 1 XORs to 0x40, and masked by 0x0f that gives 0, so it matches. The third data byte is
    // not looked at.
    for (int i = 0; i < prefix.length; i++) {
      int bits = mask == null ? 0xff : mask[i];
      if (((prefix[i] ^ data[i]) & bits) != 0) {
        return false;
      }
    }
    return true;
  }

  /** The platform's equivalent filter. */
  public android.bluetooth.le.ScanFilter toOs() {
    android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder();
    if (serviceUuid != null) {
      builder.setServiceUuid(serviceUuid);
    }
    if (serviceDataUuid != null) {
      builder.setServiceData(serviceDataUuid, serviceData, serviceDataMask);
    }
    if (manufacturerId >= 0) {
      builder.setManufacturerData(manufacturerId, manufacturerData, manufacturerDataMask);
    }
    return builder.build();
  }

  @Override
  public boolean equals(Object other) {
    // instanceof also rejects null.
    if (!(other instanceof ScanFilter)) {
      return false;
    }
    ScanFilter that = (ScanFilter) other;
    return Objects.equals(serviceUuid, that.serviceUuid)
        && Objects.equals(serviceDataUuid, that.serviceDataUuid)
        && Arrays.equals(serviceData, that.serviceData)
        && Arrays.equals(serviceDataMask, that.serviceDataMask)
        && manufacturerId == that.manufacturerId
        && Arrays.equals(manufacturerData, that.manufacturerData)
        && Arrays.equals(manufacturerDataMask, that.manufacturerDataMask);
  }

  @Override
  public int hashCode() {
    // The masks are left out, which keeps equal filters hashing alike.
    return Objects.hash(serviceUuid, serviceDataUuid, Arrays.hashCode(serviceData),
        manufacturerId, Arrays.hashCode(manufacturerData));
  }

  /** Builds a filter; conditions left unset pass every advertisement. */
  public static final class Builder {
    private ParcelUuid serviceUuid;
    private ParcelUuid serviceDataUuid;
    private byte[] serviceData;
    private byte[] serviceDataMask;
    private int manufacturerId = -1;
    private byte[] manufacturerData;
    private byte[] manufacturerDataMask;

    public Builder setServiceUuid(ParcelUuid uuid) {
      serviceUuid = uuid;
      return this;
    }

    public Builder setServiceData(ParcelUuid uuid, byte[] data, byte[] mask) {
      checkMask(data, mask);
      serviceDataUuid = uuid;
      serviceData = data;
      serviceDataMask = mask;
      return this;
    }

    public Builder setManufacturerData(int id, byte[] data, byte[] mask) {
      checkMask(data, mask);
      manufacturerId = id;
      manufacturerData = data;
      manufacturerDataMask = mask;
      return this;
    }

    private static void checkMask(byte[] data, byte[] mask) {
      // A mask without data, or of another length, is refused so that matches can read the mask at
      // every prefix position.
      if (mask != null && (data == null || data.length != mask.length)) {
        throw new IllegalArgumentException("Mask and data differ in length");
      }
    }

    public ScanFilter build() {
      return new ScanFilter(this);
    }
  }
}
