package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Uniquely identifies a particular resource/asset.
 */
public class ResourceKey implements Parcelable {
  private final String exhibitId;
  private final String exhibitHash;
  private final String assetId;

  /**
   * Construct a new key for exhibit collections.
   */
  public ResourceKey(String exhibitId, String exhibitHash) {
    // No null checks here, and assetId is always null. getAssetId throws for keys built this way.
    this.exhibitId = exhibitId;
    this.exhibitHash = exhibitHash;
    this.assetId = null;
  }

  /**
   * Construct a new key for asset collections.
   */
  public ResourceKey(String exhibitId, String exhibitHash, String assetId) {
    this.exhibitId = Preconditions.checkNotNull(exhibitId);
    this.exhibitHash = Preconditions.checkNotNull(exhibitHash);
    this.assetId = Preconditions.checkNotNull(assetId);
  }

  public String getExhibitId() {
    return this.exhibitId;
  }

  public String getExhibitHash() {
    return this.exhibitHash;
  }

  /**
   * Returns the assetId of the resource. Throws if the key represents an exhibit without an
   * asset.
   */
  public String getAssetId() {
    // Throws NullPointerException for an exhibit-only key instead of returning null.
    Preconditions.checkNotNull(assetId);
    return this.assetId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResourceKey)) {
      return false;
    }
    ResourceKey otherKey = (ResourceKey) o;
    // exhibitHash takes no part in equality or hashCode. Keys differing only in hash are equal.
    return Objects.equal(exhibitId, otherKey.exhibitId)
        && Objects.equal(assetId, otherKey.assetId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(exhibitId, assetId);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(getClass())
        .add("exhibitId", exhibitId)
        .add("exhibitHash", exhibitHash)
        .add("assetId", assetId)
        .toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order must match createFromParcel: exhibitId, exhibitHash, assetId.
    dest.writeString(exhibitId);
    dest.writeString(exhibitHash);
    dest.writeString(assetId);
  }

  /** Parcelable Creator */
  public static final Parcelable.Creator<ResourceKey> CREATOR =
      new Parcelable.Creator<ResourceKey>() {
        @Override
        public ResourceKey createFromParcel(Parcel source) {
          String exhibitId = source.readString();
          String exhibitHash = source.readString();
          String assetId = source.readString();
          // The three-argument constructor checks all three strings, so an exhibit-only key
          // (null assetId) is rebuilt with the two-argument constructor.
          if (assetId == null) {
            return new ResourceKey(exhibitId, exhibitHash);
          }
          return new ResourceKey(exhibitId, exhibitHash, assetId);
        }

        @Override
        public ResourceKey[] newArray(int size) {
          return new ResourceKey[size];
        }
      };
}
