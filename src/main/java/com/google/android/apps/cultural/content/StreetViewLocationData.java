/*
 * Wraps a Street View location proto as a Parcelable, reading panorama id, heading, pitch, field
 * of view and coordinates straight from it. isValid combines a position check with a field-of-view
 * check, and getHorizontalFovDegrees chooses between two proto fields. Parceling, equality,
 * hashing and toString all delegate to the one wrapped proto, so two wrappers match exactly when
 * their protos do.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.cultural.util.MicroProtoBufUtils;
import com.google.android.apps.cultural.util.Parcelables;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.micro.cultural;

public class StreetViewLocationData implements Parcelable {
  private cultural.StreetViewLocation streetViewLocation;

  /**
   * No null check is made here, and every accessor dereferences the proto, so callers must pass a
   * non-null value.
   */
  public StreetViewLocationData(cultural.StreetViewLocation streetViewLocation) {
    this.streetViewLocation = streetViewLocation;
  }

  public StreetViewLocationData(Parcel source) {
    streetViewLocation = Parcelables.read(source, new cultural.StreetViewLocation());
  }

  /**
   * A location is usable if it names a panorama or has both lat and lng, and in either case its
   * horizontal field of view must be positive; for example, an empty pano id with only lat set
   * fails.
   */
  public boolean isValid() {
    return (!Strings.isNullOrEmpty(streetViewLocation.getPanoramaId()) || hasCoordinate())
        && getHorizontalFovDegrees() > 0;
  }

  public boolean hasCoordinate() {
    return streetViewLocation.hasCoordinates()
        && streetViewLocation.getCoordinates().hasLat()
        && streetViewLocation.getCoordinates().hasLng();
  }

  public cultural.StreetViewLocation toProto() {
    return streetViewLocation;
  }

  public String getPanoId() {
    return streetViewLocation.getPanoramaId();
  }

  public double getHeading() {
    return streetViewLocation.getHeading();
  }

  public double getPitch() {
    return streetViewLocation.getPitch();
  }

  /**
   * Prefers horzFovDegrees and falls back to fovDegrees. When neither is set, it returns the unset
   * horzFovDegrees value, which isValid then tests against zero.
   */
  public double getHorizontalFovDegrees() {
    return streetViewLocation.hasHorzFovDegrees()
        ? streetViewLocation.getHorzFovDegrees()
        : streetViewLocation.hasFovDegrees()
            ? streetViewLocation.getFovDegrees()
            : streetViewLocation.getHorzFovDegrees();
  }

  public double getLat() {
    return streetViewLocation.getCoordinates().getLat();
  }

  public double getLng() {
    return streetViewLocation.getCoordinates().getLng();
  }

  /**
   * Scales degrees to rounded integer units of 1e-7, so 48.8583701 becomes 488583701. Magnitudes
   * above about 214.75 exceed the int range.
   */
  public static int toE7(double value) {
    return (int) Math.round(value * 1E7);
  }

  @Override
  public boolean equals(Object o) {
    return this == o
        || (o instanceof StreetViewLocationData
            && Objects.equal(streetViewLocation, ((StreetViewLocationData) o).streetViewLocation));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(streetViewLocation);
  }

  @Override
  public String toString() {
    return Objects
        .toStringHelper(StreetViewLocationData.class)
        .add("Proto", MicroProtoBufUtils.toString(streetViewLocation)).toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Parcelables.write(dest, streetViewLocation);
  }

  public static final Creator<StreetViewLocationData> CREATOR = new Creator<StreetViewLocationData>() {
    @Override
    public StreetViewLocationData createFromParcel(Parcel source) {
      return new StreetViewLocationData(source);
    }

    @Override
    public StreetViewLocationData[] newArray(int size) {
      return new StreetViewLocationData[size];
    }
  };
}
