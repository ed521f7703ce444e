package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;

/**
 * Wrapper to make beacon id portable.
 *
 * NOTE: If you add a new beaconType, make sure to add it in these places:
 *   - BEACON_TYPE - give it a numeric value, place in order.
 *   - {get,parse}Type - name of beacon that should be returned for the
 *     given beaconType.
 */
public class BeaconId implements Parcelable {
  /** An unknown beacon type. */
  public static final int UNKNOWN_BEACON_TYPE = 0;
  /** An iBeacon. */
  public static final int IBEACON_TYPE = 1;
  /** A gBeacon. */
  public static final int GBEACON_TYPE = 2;
  /** A stable v3 gBeacon. */
  public static final int GBEACON_TYPE_V3_STABLE = 3;
  /** An ephemeral v3 gBeacon. */
  public static final int GBEACON_TYPE_V3_EPHEMERAL = 4;
  /** An altbeacon. */
  public static final int ALTBEACON_TYPE = 5;

  /** A zipbeacon v2 UID frame. */
  public static final int ZIPBEACON_V2_UID_FRAME_TYPE = 100;
  /** A zipbeacon v2 TLM frame. */
  public static final int ZIPBEACON_V2_TLM_FRAME_TYPE = 101;

  private static final String IBEACON_TYPE_NAME = "ibeacon";
  private static final String GBEACON_TYPE_NAME = "gbeacon";
  private static final String GBEACON_TYPE_V3_STABLE_NAME = "gbeaconv3Stable";
  private static final String ALTBEACON_TYPE_NAME = "altbeacon";
  private static final String GBEACON_TYPE_V3_EPHEMERAL_NAME = "gbeaconv3Ephemeral";

  /**
   * Layout is type int, value length int, then the value bytes.
   */
  public static final Parcelable.Creator<BeaconId> CREATOR =
      new Parcelable.Creator<BeaconId>() {

        @Override
        public BeaconId createFromParcel(Parcel in) {
          int type = in.readInt();
          int len = in.readInt();
          // A negative length read from the parcel throws NegativeArraySizeException.
          byte[] value = new byte[len];
          in.readByteArray(value);
          return new BeaconId(type, value);
        }

        @Override
        public BeaconId[] newArray(int size) {
          return new BeaconId[size];
        }
      };

  public final int type;
  public final byte[] value;

  public BeaconId(int type, byte[] value) {
    this.type = type;
    // Any int is accepted as the type. Only the value must be non-null.
    this.value = Preconditions.checkNotNull(value);
  }

  /**
   * Get the value as a hex string.
   */
  public String getValueHexString() {
    return BeaconUtils.bytesToHex(value, true);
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

    BeaconId other = (BeaconId) object;
    // The value is compared by content, so two ids with equal bytes are equal.
    return type == other.type
        && Arrays.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(type, Arrays.hashCode(value));
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeInt(value.length);
    dest.writeByteArray(value);
  }

  public String getTypeString() {
    // Both zipbeacon v2 frame types share the stable v3 name. That name parses back to 3, not to
    // 100 or 101, so the round trip loses the frame type. Unlisted types, including
    // UNKNOWN_BEACON_TYPE, return null.
    switch (type) {
      case IBEACON_TYPE:
        return IBEACON_TYPE_NAME;
      case GBEACON_TYPE:
        return GBEACON_TYPE_NAME;
      case GBEACON_TYPE_V3_STABLE:
      case ZIPBEACON_V2_UID_FRAME_TYPE:
      case ZIPBEACON_V2_TLM_FRAME_TYPE:
        return GBEACON_TYPE_V3_STABLE_NAME;
      case GBEACON_TYPE_V3_EPHEMERAL:
        return GBEACON_TYPE_V3_EPHEMERAL_NAME;
      case ALTBEACON_TYPE:
        return ALTBEACON_TYPE_NAME;
      default:
        return null;
    }
  }

  public static int parseType(String type) {
    Preconditions.checkNotNull(type);

    // Names match case-insensitively. An unmatched name gives UNKNOWN_BEACON_TYPE, and a null name
    // throws.
    if (IBEACON_TYPE_NAME.equalsIgnoreCase(type)) {
      return IBEACON_TYPE;
    } else if (GBEACON_TYPE_NAME.equalsIgnoreCase(type)) {
      return GBEACON_TYPE;
    } else if (GBEACON_TYPE_V3_STABLE_NAME.equalsIgnoreCase(type)) {
      return GBEACON_TYPE_V3_STABLE;
    } else if (GBEACON_TYPE_V3_EPHEMERAL_NAME.equalsIgnoreCase(type)) {
      return GBEACON_TYPE_V3_EPHEMERAL;
    } else if (ALTBEACON_TYPE_NAME.equalsIgnoreCase(type)) {
      return ALTBEACON_TYPE;
    }
    return UNKNOWN_BEACON_TYPE;
  }

  public boolean isGBeaconId() {
    // Zipbeacon frame types are not counted here, even though getTypeString names them as stable
    // v3.
    return type == GBEACON_TYPE
        || type == GBEACON_TYPE_V3_STABLE
        || type == GBEACON_TYPE_V3_EPHEMERAL;
  }

  public boolean isGBeaconIdV3() {
    return type == GBEACON_TYPE_V3_STABLE || type == GBEACON_TYPE_V3_EPHEMERAL;
  }

  /**
   * A null id gives false.
   */
  public static boolean isGBeaconId(BeaconId beaconId) {
    return beaconId != null && beaconId.isGBeaconId();
  }

  /**
   * Returns a debug string constructed from the name of the beacon type and the string
   * encoding of the beacon value.
   */
  @Override
  public String toString() {
    // For an unlisted type this is null, and concatenation then gives "null:" followed by the hex
    // value.
    String typeString = getTypeString();
    String valueString = BeaconUtils.bytesToHex(value, true);
    return typeString + ":" + valueString;
  }

  /**
   * Joins the type with the hex-encoded beacon value, separated by an exclamation point.
   *
   * @return The beacon id string of the BeaconId.
   */
  public String toBeaconIdString() {
    String beaconValue = BeaconUtils.bytesToHex(value, false);
    // For example, type 1 gives "1!" followed by the hex value.
    return String.format(Locale.ROOT, "%d!%s", type, beaconValue);
  }

  /**
   * Returns {@link #toBeaconIdString()} prefixed with "beacons/".
   * @return The beacon name of the BeaconId.
   */
  public String toBeaconName() {
    // For example, type 3 gives "beacons/3!" followed by the hex value.
    return "beacons/" + toBeaconIdString();
  }
}
