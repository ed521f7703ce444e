/*
 * Holds one beacon attachment (a beacon id, a type with an optional namespace, and a byte payload)
 * and moves it across a Parcel. writeToParcel writes the id, then a namespace marker byte with the
 * optional namespace, then the type, then the payload length and bytes. The CREATOR reads these
 * back in the same order and hands the marker, namespace and type to NamespacedType.CREATOR,
 * because the layout written inline here matches NamespacedType.writeToParcel. Equality and
 * hashing compare the payload by content, so two attachments holding separate but identical byte
 * arrays are equal.
 */
package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Data attached to a beacon, identified by a namespaced type and carrying a raw payload.
 */
public class BeaconAttachment implements Parcelable {

  public static final Parcelable.Creator<BeaconAttachment> CREATOR =
      new Parcelable.Creator<BeaconAttachment>() {
        @Override
        public BeaconAttachment createFromParcel(Parcel in) {
          // Fields must be read in exactly the order writeToParcel writes them, or every later
          // read picks up the wrong bytes.
          BeaconId id = BeaconId.CREATOR.createFromParcel(in);
          NamespacedType namespacedType = NamespacedType.CREATOR.createFromParcel(in);
          // The explicit length written before the payload sizes the array that readByteArray then
          // fills.
          int payloadLength = in.readInt();
          byte[] payload = new byte[payloadLength];
          in.readByteArray(payload);
          return new BeaconAttachment(id, namespacedType, payload);
        }

        @Override
        public BeaconAttachment[] newArray(int size) {
          return new BeaconAttachment[size];
        }
      };

  // Beacon that this attachment is associated with
  public final BeaconId beaconId;
  // Type of the attachment, optionally qualified by a namespace
  public final NamespacedType namespacedType;
  // Attachment type
  @Deprecated  // Use namespacedType instead
  public final String type;
  // Attachment payload
  public final byte[] payload;

  /**
   * A null beaconId, namespacedType or payload throws NullPointerException. The deprecated type
   * field is copied from namespacedType so the two always agree. The payload array is kept as
   * given, not copied.
   */
  public BeaconAttachment(BeaconId beaconId, NamespacedType namespacedType, byte[] payload) {
    this.beaconId = Preconditions.checkNotNull(beaconId);
    this.namespacedType = Preconditions.checkNotNull(namespacedType);
    this.type = namespacedType.type;
    this.payload = Preconditions.checkNotNull(payload);
  }

  @Deprecated
  public BeaconAttachment(BeaconId beaconId,
                          String type,
                          byte[] payload) {
    // A null namespace is written with marker byte 0 and read back as null, so this form survives
    // a round trip through a Parcel.
    this(beaconId, new NamespacedType(null, type), payload);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    beaconId.writeToParcel(dest, flags);
    // A marker byte tells whether a namespace follows
    if (namespacedType.namespace == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeString(namespacedType.namespace);
    }
    // The type is always written after the optional namespace, the same layout as
    // NamespacedType.writeToParcel, so NamespacedType.CREATOR can read it back.
    dest.writeString(namespacedType.type);
    dest.writeInt(payload.length);
    dest.writeByteArray(payload);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    BeaconAttachment other = (BeaconAttachment) object;
    // The deprecated type field is not compared because it always equals namespacedType.type.
    return beaconId.equals(other.beaconId)
        && namespacedType.equals(other.namespacedType)
        && Arrays.equals(payload, other.payload);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes the payload by content, so attachments that are equal under equals
    // also get the same hash.
    return Objects.hashCode(beaconId, namespacedType, Arrays.hashCode(payload));
  }

  @Override
  public BeaconAttachment clone() {
    // The new instance shares the same BeaconId, NamespacedType and payload array as this one.
    return new BeaconAttachment(beaconId, namespacedType, payload);
  }

  /**
   * Gives the same result as clone(); a null argument throws NullPointerException.
   */
  public static BeaconAttachment from(BeaconAttachment attachment) {
    return attachment.clone();
  }

  /**
   * Attachment type together with an optional namespace.
   */
  public static class NamespacedType implements Parcelable {

    public static final Parcelable.Creator<NamespacedType> CREATOR =
        new Parcelable.Creator<NamespacedType>() {
          @Override
          public NamespacedType createFromParcel(Parcel in) {
            String namespace = null;
            // A nonzero marker means a namespace string follows; with 0 the namespace stays null
            // and the next string is the type.
            if (in.readByte() != 0) {
              namespace = in.readString();
            }
            String type = in.readString();
            return new NamespacedType(namespace, type);
          }

          @Override
          public NamespacedType[] newArray(int size) {
            return new NamespacedType[size];
          }
        };

    public final String namespace;
    public final String type;

    /**
     * Neither argument is checked, and a null namespace stands for no namespace.
     */
    public NamespacedType(String namespace, String type) {
      this.namespace = namespace;
      this.type = type;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      if (namespace == null) {
        dest.writeByte((byte) 0);
      } else {
        dest.writeByte((byte) 1);
        dest.writeString(namespace);
      }
      dest.writeString(type);
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }

      NamespacedType other = (NamespacedType) object;
      // Objects.equal treats two null namespaces as equal, so types without a namespace compare by
      // type alone.
      return Objects.equal(namespace, other.namespace)
          && type.equals(other.type);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(namespace, type);
    }
  }
}
