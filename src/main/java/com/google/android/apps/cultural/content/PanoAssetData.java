/*
 * PanoAssetData holds the resource key, Street View location and curator annotations for one
 * panorama asset. It is built through the public constructor or through createPanoAssetData, which
 * converts proto annotations and picks a location. writeToParcel writes the key, the location,
 * then the annotation list, and the private parcel constructor reads them back in that same order,
 * so the two must change together. handle passes the instance to the handler's pano callback.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.protos.micro.cultural;

import java.util.ArrayList;
import java.util.List;

/**
 * Asset data for a Street View panorama.
 */
public class PanoAssetData implements AssetData {

  private final ResourceKey resourceKey;
  private final StreetViewLocationData streetViewLocation;
  /**
   * Annotations placed on this pano by curators.
   */
  private final List<StreetViewAnnotationData> annotations;

  /**
   * Constructor
   */
  public PanoAssetData(String exhibitId, String exhibitHash, String assetId,
      StreetViewLocationData streetViewLocation, List<StreetViewAnnotationData> annotations) {
    this.resourceKey = new ResourceKey(Preconditions.checkNotNull(exhibitId),
        Preconditions.checkNotNull(exhibitHash), Preconditions.checkNotNull(assetId));
    this.streetViewLocation = Preconditions.checkNotNull(streetViewLocation);
    // Unlike the other arguments, annotations is not null-checked, and the caller's list reference
    // is kept as is rather than copied.
    this.annotations = annotations;
  }

  /**
   * Read from parcel {@link #CREATOR}.
   */
  private PanoAssetData(Parcel source) {
    this.resourceKey = source.readParcelable(getClass().getClassLoader());
    this.streetViewLocation = source.readParcelable(getClass().getClassLoader());

    // readTypedList fills an existing list, so one is created first; after unparceling the
    // annotations are always a mutable ArrayList.
    this.annotations = new ArrayList<StreetViewAnnotationData>();
    source.readTypedList(annotations, StreetViewAnnotationData.CREATOR);
  }

  /**
   * Create PanoAssetData from a StreetViewLocation.
   *
   * @param annotations deserialized StreetViewAnnotations
   */
  public static PanoAssetData createPanoAssetData(String exhibitId, String exhibitHash,
      cultural.AssetInfo assetInfo, cultural.Asset asset,
      List<cultural.StreetViewAnnotation> annotations) {
    Preconditions.checkNotNull(exhibitId);
    Preconditions.checkNotNull(exhibitHash);
    // The asset argument itself is not checked here; it is only dereferenced when the asset info
    // has no Street View location.
    Preconditions.checkNotNull(assetInfo);
    // The asset id must be present; the resource key below is built from it.
    Preconditions.checkNotNull(assetInfo.getAssetId());

    cultural.StreetViewLocation streetViewLocation;
    // A location on the asset info takes precedence; otherwise the asset's default Street View
    // location is used.
    if (assetInfo.hasStreetView()) {
      streetViewLocation = assetInfo.getStreetView();
    } else {
      streetViewLocation = asset.getStreetViewData().getDefaultLocation();
    }

    List<StreetViewAnnotationData> annotationList = new ArrayList<>();
    // A null annotations argument yields an empty list, so instances built by this factory never
    // hold null annotations.
    if (annotations != null) {
      for (cultural.StreetViewAnnotation annotation : annotations) {
        annotationList.add(new StreetViewAnnotationData(annotation));
      }
    }
    return new PanoAssetData(exhibitId, exhibitHash, assetInfo.getAssetId(),
        new StreetViewLocationData(streetViewLocation), annotationList);
  }

  /** @see AssetData#getResourceKey() */
  @Override
  public ResourceKey getResourceKey() {
    return resourceKey;
  }

  @Override
  public boolean handle(Handler handler) {
    return handler.handlePano(this);
  }

  public StreetViewLocationData getStreetView() {
    return streetViewLocation;
  }

  /**
   * Returns the annotations placed on this pano by curators.
   */
  public List<StreetViewAnnotationData> getAnnotations() {
    return annotations;
  }

  /**
   * Equality uses only the key and location, so two panos that differ only in annotations compare
   * equal; hashCode uses the same two fields to stay consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PanoAssetData)) {
      return false;
    }
    PanoAssetData otherPanoAssetData = (PanoAssetData) o;
    return Objects.equal(resourceKey, otherPanoAssetData.resourceKey)
        && Objects.equal(streetViewLocation, otherPanoAssetData.streetViewLocation);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(resourceKey, streetViewLocation);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(PanoAssetData.class)
        .add("key", resourceKey)
        .add("svld", streetViewLocation)
        .toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.resourceKey, 0);
    dest.writeParcelable(this.streetViewLocation, 0);

    // The annotations are written last, matching the read order in the parcel constructor.
    dest.writeTypedList(annotations);
  }

  /** Parcelable Creator */
  public static final Parcelable.Creator<PanoAssetData> CREATOR =
      new Parcelable.Creator<PanoAssetData>() {
        @Override
        public PanoAssetData createFromParcel(Parcel source) {
          return new PanoAssetData(source);
        }

        @Override
        public PanoAssetData[] newArray(int size) {
          return new PanoAssetData[size];
        }
      };
}
