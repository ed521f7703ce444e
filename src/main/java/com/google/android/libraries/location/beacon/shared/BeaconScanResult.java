/*
 * Carries one scan sighting: the beacon id, the first signal strength recorded, the raw scan
 * record, a range and telemetry bytes. It moves them across a Parcel, with writeToParcel and the
 * CREATOR handling the fields in the same order. Each byte array is preceded by an explicit length
 * that sizes the array before readByteArray fills it.
 */
package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * A beacon scan result.
 */
public class BeaconScanResult implements Parcelable {

  public static final Parcelable.Creator<BeaconScanResult> CREATOR =
      new Parcelable.Creator<BeaconScanResult>() {
        @Override
        public BeaconScanResult createFromParcel(Parcel in) {
          BeaconId id = BeaconId.CREATOR.createFromParcel(in);
          int initialRssi = in.readInt();
          // The length written just before the scan record sizes this array. The telemetry array
          // is read the same way after the range.
          int scanRecordLength = in.readInt();
          byte[] scanRecord = new byte[scanRecordLength];
          in.readByteArray(scanRecord);
          BeaconRange range = BeaconRange.CREATOR.createFromParcel(in);
          int telemetryLength = in.readInt();
          byte[] telemetry = new byte[telemetryLength];
          in.readByteArray(telemetry);
          return new BeaconScanResult(id, initialRssi, scanRecord, range, telemetry);
        }

        @Override
        public BeaconScanResult[] newArray(int size) {
          return new BeaconScanResult[size];
        }
      };

  public final BeaconId id;
  public final int initialRssi;
  public final byte[] scanRecord;
  public final BeaconRange range;
  /**
   * Unlike the other fields, telemetry is not final and can be replaced after construction, though
   * the constructor still requires it to be non-null.
   */
  public byte[] telemetry;

  public BeaconScanResult(BeaconId id, int initialRssi, byte[] scanRecord,
                          BeaconRange range, byte[] telemetry) {
    this.id = Preconditions.checkNotNull(id);
    this.initialRssi = initialRssi;
    this.scanRecord = Preconditions.checkNotNull(scanRecord);
    this.range = range;
    this.telemetry = Preconditions.checkNotNull(telemetry);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    BeaconScanResult other = (BeaconScanResult) object;
    // The range is compared by reference, not with equals, so two results are equal only when they
    // hold the same BeaconRange object.
    return id.equals(other.id)
        && initialRssi == other.initialRssi
        && Arrays.equals(scanRecord, other.scanRecord)
        && range == other.range
        && Arrays.equals(telemetry, other.telemetry);
  }

  @Override
  public int hashCode() {
    // Only id and initialRssi feed the hash. Equal results always agree on both, so the hash stays
    // consistent with equals.
    return Objects.hashCode(id, initialRssi);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    id.writeToParcel(dest, flags);
    dest.writeInt(initialRssi);
    dest.writeInt(scanRecord.length);
    dest.writeByteArray(scanRecord);
    range.writeToParcel(dest, flags);
    dest.writeInt(telemetry.length);
    dest.writeByteArray(telemetry);
  }

  @Override
  public String toString() {
    // Prints only the beacon id's debug form, its type name and hex value joined by a colon.
    // Signal strength, range and payload bytes are left out.
    return id.toString();
  }
}
