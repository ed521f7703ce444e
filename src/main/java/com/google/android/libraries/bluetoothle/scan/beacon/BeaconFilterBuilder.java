/*
 * Collects which beacon formats to scan for and turns them into a list of ScanFilter objects in
 * build. The add methods only set flags or append UUIDs, so they can be called in any order and
 * more than once. build reads that state on each call and emits filters in a fixed order: the v3
 * filter, then AltBeacon, then iBeacon, then v2.
 */
package com.google.android.libraries.bluetoothle.scan.beacon;

import android.os.ParcelUuid;

import com.google.android.libraries.bluetoothle.scan.ScanFilter;

import java.util.ArrayList;
import java.util.List;

/** Builder for beacon filters. */
public class BeaconFilterBuilder {
  /**
   * The list keeps insertion order and does not remove duplicates, so a UUID added twice yields
   * two identical filters.
   */
  private final List<ParcelUuid> iBeaconUuids = new ArrayList<ParcelUuid>();
  private boolean iBeaconFlag = false;
  private boolean googleBeaconFlagV3 = false;
  private boolean altBeaconFlag = false;
  private boolean zipBeaconFlagV2 = false;

  public BeaconFilterBuilder addGBeaconV3() {
    this.googleBeaconFlagV3 = true;
    return this;
  }

  public BeaconFilterBuilder addIBeaconWithoutUuid() {
    this.iBeaconFlag = true;
    return this;
  }

  /**
   * A null UUID is accepted and produces a filter that matches only the 2-byte header.
   */
  public BeaconFilterBuilder addIBeacon(ParcelUuid uuid) {
    this.iBeaconUuids.add(uuid);
    return this;
  }

  public BeaconFilterBuilder addAltBeacon() {
    this.altBeaconFlag = true;
    return this;
  }

  public BeaconFilterBuilder addZipBeaconV2() {
    this.zipBeaconFlagV2 = true;
    return this;
  }

  public List<ScanFilter> build() {
    // With nothing added, build returns an empty list.
    List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

    if (googleBeaconFlagV3) {
      scanFilters.add(gBeaconV3Filter());
    }

    if (altBeaconFlag) {
      scanFilters.add(altBeaconFilter());
    }

    // The header-only filter already matches every iBeacon UUID, so the per-UUID filters are
    // dropped when this flag is set.
    if (iBeaconFlag) {
      scanFilters.add(iBeaconV1FilterWithoutUuid());
    } else {
      for (ParcelUuid uuid : iBeaconUuids) {
        scanFilters.add(iBeaconV1Filter(uuid));
      }
    }
    if (zipBeaconFlagV2) {
      scanFilters.add(zipBeaconV2Filter());
    }
    return scanFilters;
  }

  private ScanFilter iBeaconV1FilterWithoutUuid() {

    byte[] iBeaconPrefix = AppleBeaconDecoder.getFilterDataWithoutUuid();
    byte[] iBeaconPrefixMask = AppleBeaconDecoder.getFilterMaskWithoutUuid();

    ScanFilter.Builder builder = new ScanFilter.Builder()
        .setManufacturerData(AppleBeaconDecoder.MANUFACTURER_CODE, iBeaconPrefix, iBeaconPrefixMask);

    return builder.build();
  }

  private ScanFilter iBeaconV1Filter(ParcelUuid uuid) {

    byte[] iBeaconPrefix = AppleBeaconDecoder.getFilterData(uuid);
    byte[] iBeaconPrefixMask = AppleBeaconDecoder.getFilterMask(uuid);

    ScanFilter.Builder builder = new ScanFilter.Builder()
        .setManufacturerData(AppleBeaconDecoder.MANUFACTURER_CODE, iBeaconPrefix, iBeaconPrefixMask);

    return builder.build();
  }

  private ScanFilter gBeaconV3Filter() {

    byte[] data = GoogleBeaconV3Decoder.getFilterData();
    byte[] mask = GoogleBeaconV3Decoder.getFilterMask();
    // Matches service data under the FEF4 UUID whose first byte equals the payload header value.
    ParcelUuid uuid = GoogleBeaconV3Decoder.SERVICE_DATA_PARCELUUID;

    ScanFilter.Builder builder = new ScanFilter.Builder()
        .setServiceData(uuid, data, mask);

    return builder.build();
  }

  private ScanFilter altBeaconFilter() {
    // A filter with no criteria lets every advertisement through, so telling AltBeacon records
    // apart is left to AltBeaconDecoder.isValid.
    ScanFilter.Builder builder = new ScanFilter.Builder();

    // AltBeacon packets get an empty filter without any criteria.

    return builder.build();
  }

  private ScanFilter zipBeaconV2Filter() {
    // Matches on the advertised service UUID only, so every v2 frame type passes.
    return new ScanFilter.Builder()
        .setServiceUuid(ZipBeaconV2Decoder.SERVICE_DATA_PARCELUUID)
        .build();
  }
}
