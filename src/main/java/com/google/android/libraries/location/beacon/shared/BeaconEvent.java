/*
 * Bundles a sighted beacon's id, its attachments and a range, and moves them across a Parcel in
 * the order id, typed attachment list, range, the same order createFromParcel reads them. Equality
 * and hashing treat the attachments as a multiset, so the order in which attachments arrive does
 * not matter, but how many times each appears does.
 */
package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sighted beacon together with its attachments and range.
 */
public class BeaconEvent implements Parcelable {

  public static final Parcelable.Creator<BeaconEvent> CREATOR =
      new Parcelable.Creator<BeaconEvent>() {
        @Override
        public BeaconEvent createFromParcel(Parcel in) {
          BeaconId id = BeaconId.CREATOR.createFromParcel(in);
          List<BeaconAttachment> attachments = new ArrayList<>();
          in.readTypedList(attachments, BeaconAttachment.CREATOR);
          BeaconRange range = BeaconRange.CREATOR.createFromParcel(in);
          return new BeaconEvent(id, attachments, range);
        }

        @Override
        public BeaconEvent[] newArray(int size) {
          return new BeaconEvent[size];
        }
      };

  public final BeaconId beaconId;
  public final List<BeaconAttachment> attachments = new ArrayList<>();
  public final BeaconRange range;

  public BeaconEvent(BeaconId beaconId,
                     List<BeaconAttachment> attachments,
                     BeaconRange range) {
    this.beaconId = Preconditions.checkNotNull(beaconId);
    // The attachments are copied into this object's own list, so later changes to the caller's
    // list are not seen here. A null list throws NullPointerException.
    this.attachments.addAll(Collections.unmodifiableList(attachments));
    this.range = range;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    beaconId.writeToParcel(dest, flags);
    // writeTypedList writes each attachment through BeaconAttachment.writeToParcel, and
    // readTypedList in the CREATOR rebuilds them with BeaconAttachment.CREATOR.
    dest.writeTypedList(attachments);
    range.writeToParcel(dest, flags);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    BeaconEvent other = (BeaconEvent) object;
    // Attachment order is ignored: the lists need the same size, and must hold the same
    // attachments the same number of times.
    return beaconId.equals(other.beaconId)
        && attachments.size() == other.attachments.size()
        && HashMultiset.create(attachments).equals(HashMultiset.create(other.attachments))
        && range.equals(other.range);
  }

  @Override
  public int hashCode() {
    // Hashing the multiset rather than the list keeps the hash independent of order, matching
    // equals: the lists [a, b] and [b, a] give the same hash.
    return Objects.hashCode(beaconId, HashMultiset.create(attachments), range);
  }
}
