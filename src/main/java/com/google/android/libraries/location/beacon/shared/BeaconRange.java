package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;

/** How far a beacon is, estimated from its signal, and the range band that distance falls in. */
public class BeaconRange implements Parcelable {

  /** Range bands, nearest first. */
  public enum Range {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
  }

  private static final double IMMEDIATE_METERS = 0.5;
  private static final double NEAR_METERS = 3.0;

  /** The estimated distance in meters; NaN when it could not be estimated. */
  public final double distanceMeters;

  public BeaconRange(Double distanceMeters) {
    this.distanceMeters = distanceMeters == null ? Double.NaN : distanceMeters;
  }

  public Range getRange() {
    if (Double.isNaN(distanceMeters)) {
      return Range.UNKNOWN;
    } else if (distanceMeters < IMMEDIATE_METERS) {
      return Range.IMMEDIATE;
    } else if (distanceMeters < NEAR_METERS) {
      return Range.NEAR;
    }
    return Range.FAR;
  }

  /** Whether the beacon's band lies beyond the given one; a null band allows any distance. */
  public boolean isFurtherThan(Range range) {
    return range != null && getRange().compareTo(range) > 0;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof BeaconRange
        && Double.compare(distanceMeters, ((BeaconRange) other).distanceMeters) == 0;
  }

  @Override
  public int hashCode() {
    return Double.valueOf(distanceMeters).hashCode();
  }

  @Override
  public String toString() {
    return getRange() + "(" + distanceMeters + " m)";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(distanceMeters);
  }

  public static final Parcelable.Creator<BeaconRange> CREATOR =
      new Parcelable.Creator<BeaconRange>() {
        @Override
        public BeaconRange createFromParcel(Parcel source) {
          return new BeaconRange(source.readDouble());
        }

        @Override
        public BeaconRange[] newArray(int size) {
          return new BeaconRange[size];
        }
      };
}
