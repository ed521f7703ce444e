package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.cultural.util.MicroProtoBufUtils;
import com.google.android.apps.cultural.util.Parcelables;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.protos.micro.cultural;

/**
 * A {@link Parcelable} wrapper class of
 * {@link com.google.protos.micro.cultural.StreetViewAnnotation}.
 *
 * This abstraction provides getters for the annotation's fields, with a default provided if a
 * field itself was not set.
 */
public class StreetViewAnnotationData implements Parcelable {
  /**
   * Never null. equals, hashCode and toString all delegate to this proto.
   */
  private final cultural.StreetViewAnnotation streetViewAnnotation;

  public StreetViewAnnotationData(cultural.StreetViewAnnotation streetViewAnnotation) {
    this.streetViewAnnotation = Preconditions.checkNotNull(streetViewAnnotation);
  }

  /**
   * Reads what writeToParcel wrote with Parcelables, using a fresh proto instance as the target.
   */
  public StreetViewAnnotationData(Parcel source) {
    streetViewAnnotation = Parcelables.read(source, new cultural.StreetViewAnnotation());
  }

  /**
   * Returns the wrapped StreetViewAnnotation proto.
   */
  public cultural.StreetViewAnnotation toProto() {
    return streetViewAnnotation;
  }

  /**
   * @return the Street View point with the annotation.
   */
  public StreetViewLocationData getStreetViewPoint() {
    // A new wrapper is built on each call, around the proto's point as returned by the getter.
    return new StreetViewLocationData(streetViewAnnotation.getStreetviewPoint());
  }

  /**
   * @return the type of the annotation; or <code>-1</code> if not set.
   */
  public int getAnnotationType() {
    // -1 stands for unset and covers both a missing content and content without a type.
    return streetViewAnnotation.hasContent() && streetViewAnnotation.getContent().hasType()
        ? streetViewAnnotation.getContent().getType() : -1;
  }

  /**
   * @return the annotation text if the annotation is a text annotation (type <code>1</code>),
   * or <code>null</code> otherwise.
   */
  public String getAnnotationText() {
    // Only type 1 yields text. Any other or unset type returns null, even if the content carries
    // text.
    return getAnnotationType() == 1
        ? PropertyUtil.getTextFromTextValue(streetViewAnnotation.getContent().getText()) : null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Must stay symmetric with the Parcel constructor, which reads with Parcelables.
    Parcelables.write(dest, streetViewAnnotation);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof StreetViewAnnotationData && Objects.equal(streetViewAnnotation,
        ((StreetViewAnnotationData) o).streetViewAnnotation));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(streetViewAnnotation);
  }

  @Override
  public String toString() {
    return Objects
        .toStringHelper(StreetViewAnnotationData.class)
        .add("Proto", MicroProtoBufUtils.toString(streetViewAnnotation)).toString();
  }

  public static final Creator<StreetViewAnnotationData> CREATOR =
      new Creator<StreetViewAnnotationData>() {
        @Override
        public StreetViewAnnotationData createFromParcel(Parcel source) {
          return new StreetViewAnnotationData(source);
        }

        @Override
        public StreetViewAnnotationData[] newArray(int size) {
          return new StreetViewAnnotationData[size];
        }
      };
}
