/*
 * Carries a refresh interval and an optional covered circle across a Parcel. writeToParcel emits
 * an int flag, then, when the flag is 1, the center's latitude and longitude ints and the radius
 * float, and finally the interval long; the Parcel constructor reads these back in exactly that
 * order, and CREATOR hands unparceling to that constructor.
 */
package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.services.proximitybeacon.model.Circle;
import com.google.api.services.proximitybeacon.model.LatLng;

/**
 * Options for refreshing attachment data stored on beacon.
 */
public class RefreshOptions implements Parcelable {

  public Circle coveredArea; // may be null
  public long timeToNextRefreshSecs;

  public RefreshOptions(Circle coveredArea, long timeToNextRefreshSecs) {
    this.coveredArea = coveredArea;
    this.timeToNextRefreshSecs = timeToNextRefreshSecs;
  }

  @Override public int describeContents() {
    // This object only contains primitives, including a non-recursive geo circle which only has
    // primitives. Thus, there is no need to describe file descriptors.
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // A circle whose center is null is written as absent (flag 0), so it comes back as a null
    // coveredArea rather than as a centerless circle.
    if (coveredArea != null && coveredArea.getCenter() != null) {
      dest.writeInt(1);
      dest.writeInt(coveredArea.getCenter().getLatE7());
      dest.writeInt(coveredArea.getCenter().getLngE7());
      dest.writeFloat(coveredArea.getRadiusMeters());
    } else {
      dest.writeInt(0);
    }
    dest.writeLong(timeToNextRefreshSecs);
  }

  public RefreshOptions(Parcel parcel) {
    // Any non-zero flag means the circle fields follow; skipping them would make the interval long
    // be read from the wrong bytes.
    if (parcel.readInt() != 0) {
      int latE7 = parcel.readInt();
      int lngE7 = parcel.readInt();
      float radiusMeters = parcel.readFloat();

      coveredArea = new Circle()
          .setCenter(new LatLng().setLatE7(latE7).setLngE7(lngE7))
          .setRadiusMeters(radiusMeters);

    } else {
      coveredArea = null;
    }
    timeToNextRefreshSecs = parcel.readLong();
  }

  public static final Parcelable.Creator<RefreshOptions> CREATOR =
      new Parcelable.Creator<RefreshOptions>() {
        @Override public RefreshOptions createFromParcel(Parcel in) {
          return new RefreshOptions(in);
        }

        @Override public RefreshOptions[] newArray(int size) {
          return new RefreshOptions[size];
        }
      };
}
