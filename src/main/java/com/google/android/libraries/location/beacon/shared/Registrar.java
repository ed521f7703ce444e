/*
 * Names a client app by package name and version, compares and hashes on both, and parcels them as
 * two strings. It also turns the pair into a repeatable byte sequence: hash folds a SHA-256 digest
 * into a long, and getNamespaceIdBytes seeds java.util.Random with that long to fill a caller's
 * array.
 */
package com.google.android.libraries.location.beacon.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Identifies a client app by name and version.
 */
public class Registrar implements Parcelable {
  private static final String TAG = Registrar.class.getSimpleName();

  /** package-name of the registered app */
  public final String name;

  /** version of the registered app */
  public final String version;

  public Registrar(String name, String version) {
    this.name = Preconditions.checkNotNull(name);
    this.version = Preconditions.checkNotNull(version);
  }

  @Override public boolean equals(Object that) {
    if (this == that) {
      return true;
    } else if (that == null || getClass() != that.getClass()) {
      return false;
    } else {
      Registrar v = (Registrar) that;
      return name.equals(v.name) && version.equals(v.version);
    }
  }

  @Override public int hashCode() {
    return Objects.hashCode(name, version);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeString(name);
    out.writeString(version);
  }

  /**
   * Reads the strings in the order writeToParcel wrote them; a null string read here makes the
   * constructor's checkNotNull throw NullPointerException.
   */
  public static final Creator<Registrar> CREATOR = new Creator<Registrar>() {
    public Registrar createFromParcel(Parcel in) {
      String name = in.readString();
      String version = in.readString();

      return new Registrar(name, version);
    }

    public Registrar[] newArray(int size) {
      return new Registrar[size];
    }
  };

  @Override public String toString() {
    return name + ":" + version;
  }

  private static long hash(String... values) {
    try {
      if (values == null || values.length == 0) {
        return 0;
      }

      final MessageDigest messageDigest;
      messageDigest = MessageDigest.getInstance("SHA-256");

      // Each string's UTF-8 bytes feed the digest back to back with no separator, so the result
      // depends only on their concatenation.
      for (String value : values) {
        messageDigest.update(value.getBytes(Charset.forName("UTF-8")));
      }
      byte[] hash = messageDigest.digest();

      long ret = 0;
      // Packs the first 8 digest bytes big-endian: bytes 01 02 03 04 05 06 07 08 give
      // 0x0102030405060708.
      for (int i = 0; i < Math.min(8, hash.length); i++) {
        // mask to treat the byte as unsigned since java doesn't have unsigned types
        ret = ret << 8 | (hash[i] & 0xff);
      }
      return ret;
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "SHA-256 should always be available!", e);
      return 0;
    }
  }

  public void getNamespaceIdBytes(byte[] namespaceIdBytes) {
    // The same name and version always give the same seed, and so the same bytes for an array of
    // the same length; a failed digest lookup gives seed 0.
    Random rnd = new Random(hash(name, version));
    rnd.nextBytes(namespaceIdBytes);
  }
}
