/*
 * Beacon is a mutable value object describing a registered beacon: its id, registrar, status,
 * stability, label, place, location, encryption key and a string property map. It supports
 * field-wise equality, a copy method and Parcel serialization. In the Parcel format, each nullable
 * field is preceded by a presence int. The private Parcel constructor reads the fields back in
 * exactly the order writeToParcel writes them, so any change to one must be mirrored in the other.
 * LatLon stores coordinates as integers scaled by 1E7.
 */
package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Describes a Beacon.
 */
public class Beacon implements Parcelable {
  /**
   * (Sub)class for any beacon location.
   *
   * Locations are represented in integers E7 degrees with the same value
   * as for Location and LocationMessage.
   *
   * Latitudes are [-90, 90] which translates to an int32 bound by
   * [-900000000, 900000000]. Longitudes are [-180, 180] which translates to an int32
   * bound by [-1800000000, 1800000000]. The ranges fit within the bounds of an int.
   */
  public static class LatLon implements Parcelable {
    /**
     * Beacon's Parcel constructor uses this to read a nested LatLon after its presence flag.
     */
    public static final Parcelable.Creator<LatLon> CREATOR = new Creator<Beacon.LatLon>() {

      @Override
      public LatLon createFromParcel(Parcel source) {
        return new LatLon(source);
      }

      @Override
      public LatLon[] newArray(int size) {
        return new LatLon[size];
      }
    };

    /** Latitude expressed in units of 1E-7 degrees. */
    public int latitudeE7;
    /** Longitude expressed in units of 1E-7 degrees. */
    public int longitudeE7;

    public LatLon(int latitudeE7, int longitudeE7) {
      this.latitudeE7 = latitudeE7;
      this.longitudeE7 = longitudeE7;
    }

    private LatLon(Parcel source) {
      // Java evaluates arguments left to right, so latitude is read before longitude, matching
      // writeToParcel.
      this(source.readInt(), source.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(latitudeE7);
      dest.writeInt(longitudeE7);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public boolean equals(Object o) {
      // Accepts any LatLon instance and compares both E7 integers exactly, so no floating-point
      // tolerance applies.
      if (o == null || !(o instanceof LatLon)) {
        return false;
      }
      LatLon that = (LatLon) o;
      return (this.latitudeE7 == that.latitudeE7 && this.longitudeE7 == that.longitudeE7);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(latitudeE7, longitudeE7);
    }

    /**
     * Returns the latitude, as coordinate degrees.
     *
     * @return latitude
     */
    public double getLatitude() {
      // E7 is a double, so the division is floating point: 123456789 becomes 12.3456789 degrees.
      return latitudeE7 / E7;
    }

    /**
     * Returns the longitude, as coordinate degrees.
     *
     * @return longitude
     */
    public double getLongitude() {
      return longitudeE7 / E7;
    }

    @Override
    public String toString() {
      return new StringBuilder(51).append("(").append(getLatitude()).append(",").append(
          getLongitude()).append(")").toString();
    }

    public static LatLon from(LatLon other) {
      // Copy that passes null through, so Beacon.from can copy a beacon that has no location.
      return (other == null) ? null : new LatLon(other.latitudeE7, other.longitudeE7);
    }

    /**
     * Scales degrees to E7 units and rounds to the nearest unit: 12.34567891 becomes 123456789.1,
     * which rounds to 123456789.
     */
    public static LatLon from(double latitude, double longitude) {
      // Accept NaN as lat/lon and return null.
      if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
        // A NaN coordinate yields no location at all instead of a LatLon built from NaN.
        return null;
      }
      return new LatLon((int) Math.round(latitude * E7), (int) Math.round(longitude * E7));
    }

    private static final double E7 = 1.0E7;
  }

  /**
   * Values for currentStatus. These are stored and parcelled as plain ints and are never checked
   * against this set.
   */
  public static final int STATUS_ACTIVE = 1;
  public static final int STATUS_UNREGISTERED = 2;
  public static final int STATUS_INACTIVE = 3;

  /**
   * The service and the beacon's owner don't have info on the expected
   * stability.
   */
  public static final int STABILITY_UNKNOWN = 0;

  /** The beacon should be stable in its location. */
  public static final int STABILITY_STABLE = 1;

  /** The beacon is regularly moved. */
  public static final int STABILITY_PORTABLE = 2;

  /** The beacon should be with the owner most times. */
  public static final int STABILITY_MOBILE = 3;

  /** The beacon should be most of the times in the same place of a venue. */
  public static final int STABILITY_ROVING = 4;

  /**
   * All references are stored as given, including the encryptionKey array. Only the property map
   * is copied into a new HashMap, so later changes to the caller's map do not reach this Beacon.
   */
  public Beacon(
      BeaconId id,
      UUID uuid,
      Registrar registrar,
      Date registrationDate,
      int currentStatus,
      int expectedStability,
      String label,
      String placeId,
      LatLon latLon,
      String levelName,
      byte[] encryptionKey,
      Map<String, String> propertiesByName) {
    this.id = id;
    this.uuid = uuid;
    this.registrar = registrar;
    this.registrationDate = registrationDate;
    this.currentStatus = currentStatus;
    this.expectedStability = expectedStability;
    this.label = label;
    this.placeId = placeId;
    this.latLon = latLon;
    this.levelName = levelName;
    this.encryptionKey = encryptionKey;
    // A null argument leaves an empty map, so the property accessors can rely on a non-null map
    // after construction.
    this.propertiesByName = new HashMap<String, String>();
    if (propertiesByName != null) {
      this.propertiesByName.putAll(propertiesByName);
    }
  }

  public Beacon() {
    // A blank beacon is marked unregistered with unknown stability, not given zero status.
    this(
        null,
        null,
        null,
        null,
        STATUS_UNREGISTERED,
        STABILITY_UNKNOWN,
        null,
        null,
        null,
        null,
        null,
        null);
  }
  
  /**
   * Creates a Beacon object with null values for all attributes except for the
   * given BeaconId.
   *
   * @param id The BeaconId to associate with the new Beacon object.
   */
  public Beacon(BeaconId id) {
    this(
        id,
        null,
        null,
        null,
        STATUS_UNREGISTERED,
        STABILITY_UNKNOWN,
        null,
        null,
        null,
        null,
        null,
        null);
  }

  public BeaconId id;

  public UUID uuid;

  public Registrar registrar;

  public Date registrationDate;

  /** One of STATUS_*.*/
  public int currentStatus;

  /** One of STABILITY_*.*/
  public int expectedStability;

  public String label;

  public String placeId;

  public LatLon latLon;

  public String levelName;

  public byte[] encryptionKey;

  /**
   * Map from the name of the property to its value.
   */
  public Map<String, String> propertiesByName;
  
  /**
   * Returns null both when the name is absent and when it is mapped to null.
   */
  public String getPropertyWithName(String name) {
    return propertiesByName.get(name);
  }
  
  public void setPropertyWithName(String name, String value) {
    propertiesByName.put(name, value);
  }

  public void clearPropertyWithName(String name) {
    propertiesByName.remove(name);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing getClass means an instance of a subclass never equals a plain Beacon.
    if (obj == null || (getClass() != obj.getClass())) {
      return false;
    }
    Beacon other = (Beacon) obj;
    // The encryption key is compared by content. A null property map is not equal to an empty one.
    return Objects.equal(this.id, other.id)
        && Objects.equal(this.uuid, other.uuid)
        && Objects.equal(this.registrar, other.registrar)
        && Objects.equal(this.registrationDate, other.registrationDate)
        && (this.currentStatus == other.currentStatus)
        && (this.expectedStability == other.expectedStability)
        && Objects.equal(this.label, other.label)
        && Objects.equal(this.placeId, other.placeId)
        && Objects.equal(this.latLon, other.latLon)
        && Objects.equal(this.levelName, other.levelName)
        && Arrays.equals(this.encryptionKey, other.encryptionKey)
        && Objects.equal(this.propertiesByName, other.propertiesByName);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares. Arrays.hashCode keeps the hash consistent with
    // equals comparing key content.
    return Objects.hashCode(
        id,
        uuid,
        registrar,
        registrationDate,
        currentStatus,
        expectedStability,
        label,
        placeId,
        latLon,
        levelName,
        Arrays.hashCode(encryptionKey),
        propertiesByName);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Makes new copies of the location, key array and property map; id, uuid, registrar and date are
   * shared with other. A null map becomes an empty map through the constructor. other must not be
   * null.
   */
  public static Beacon from(Beacon other) {
    return new Beacon(
        other.id,
        other.uuid,
        other.registrar,
        other.registrationDate,
        other.currentStatus,
        other.expectedStability,
        other.label,
        other.placeId,
        LatLon.from(other.latLon),
        other.levelName,
        (other.encryptionKey == null) ? null :
            Arrays.copyOf(other.encryptionKey, other.encryptionKey.length),
        (other.propertiesByName != null) ? new HashMap<String, String>(other.propertiesByName) :
        	null);
  }

  /**
   * The write order is: id, uuid, registrar, date, status, stability, label, latLon, levelName,
   * placeId, key, properties. placeId comes after levelName here, unlike the field order, and the
   * constructor at 681 follows the same sequence.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    if (id != null) {
      dest.writeInt(1);
      id.writeToParcel(dest, flags);
    } else {
      dest.writeInt(0);
    }

    if (uuid != null) {
      dest.writeInt(1);
      // A UUID is written as two longs, most significant first, and rebuilt from them on read.
      dest.writeLong(uuid.getMostSignificantBits());
      dest.writeLong(uuid.getLeastSignificantBits());
    } else {
      dest.writeInt(0);
    }

    if (registrar != null) {
      dest.writeInt(1);
      registrar.writeToParcel(dest, flags);
    } else {
      dest.writeInt(0);
    }

    if (registrationDate != null) {
      dest.writeInt(1);
      // The date is stored as epoch milliseconds, so only millisecond precision is kept.
      dest.writeLong(registrationDate.getTime());
    } else {
      dest.writeInt(0);
    }

    // The two int codes have no presence flag and are always written.
    dest.writeInt(currentStatus);
    dest.writeInt(expectedStability);

    if (label != null) {
      dest.writeInt(1);
      dest.writeString(label);
    } else {
      dest.writeInt(0);
    }

    if (latLon != null) {
      dest.writeInt(1);
      latLon.writeToParcel(dest, flags);
    } else {
      dest.writeInt(0);
    }

    if (levelName != null) {
      dest.writeInt(1);
      dest.writeString(levelName);
    } else {
      dest.writeInt(0);
    }

    if (placeId != null) {
      dest.writeInt(1);
      dest.writeString(placeId);
    } else {
      dest.writeInt(0);
    }

    if (encryptionKey != null) {
      // The length doubles as the presence flag: -1 means null, while 0 means an empty array and
      // reads back as one.
      dest.writeInt(encryptionKey.length);
      dest.writeByteArray(encryptionKey);
    } else {
      dest.writeInt(-1);
    }

    // A null map and an empty map are both written as count 0. The reader always builds a map, so
    // a null map reads back as an empty one.
    if (propertiesByName != null && propertiesByName.size() > 0) {
      dest.writeInt(propertiesByName.size());
      for (Map.Entry<String, String> entry : propertiesByName.entrySet()) {
    	  dest.writeString(entry.getKey());
    	  dest.writeString(entry.getValue());
      }
    } else {
      dest.writeInt(0);
    }
  }

  public static final Parcelable.Creator<Beacon> CREATOR = new Creator<Beacon>() {
    @Override
    public Beacon createFromParcel(Parcel source) {
      return new Beacon(source);
    }

    @Override
    public Beacon[] newArray(int size) {
      return new Beacon[size];
    }
  };

  /**
   * Each read here must line up with the matching write in writeToParcel. A single misaligned read
   * shifts every later field.
   */
  private Beacon(Parcel source) {
    if (source.readInt() != 0) {
      id = BeaconId.CREATOR.createFromParcel(source);
    } else {
      id = null;
    }

    if (source.readInt() != 0) {
      long most = source.readLong();
      long least = source.readLong();
      uuid = new UUID(most, least);
    } else {
      uuid = null;
    }

    if (source.readInt() != 0) {
      registrar = Registrar.CREATOR.createFromParcel(source);
    } else {
      registrar = null;
    }

    if (source.readInt() != 0) {
      registrationDate = new Date(source.readLong());
    } else {
      registrationDate = null;
    }

    currentStatus = source.readInt();
    expectedStability = source.readInt();

    if (source.readInt() != 0) {
      label = source.readString();
    } else {
      label = null;
    }

    if (source.readInt() != 0) {
      latLon = LatLon.CREATOR.createFromParcel(source);
    } else {
      latLon = null;
    }

    if (source.readInt() != 0) {
      levelName = source.readString();
    } else {
      levelName = null;
    }

    if (source.readInt() != 0) {
      placeId = source.readString();
    } else {
      placeId = null;
    }

    // The array is sized from the leading length before readByteArray fills it, so the length read
    // must match the bytes that were written.
    int len = source.readInt();
    if (len >= 0) {
      encryptionKey = new byte[len];
      source.readByteArray(encryptionKey);
    } else {
      encryptionKey = null;
    }

    // The map is created before the count is read, so a parcelled Beacon always has a non-null
    // property map.
    propertiesByName = new HashMap<String, String>();
    len = source.readInt();
    if (len > 0) {
      for (int i = 0; i < len; i++) {
        String key = source.readString();
        String value = source.readString();
        propertiesByName.put(key, value);
      }
    }
  }
}
