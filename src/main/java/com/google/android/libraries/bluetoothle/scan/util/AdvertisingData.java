package com.google.android.libraries.bluetoothle.scan.util;

/** Reads numbers from advertisement data. */
public final class AdvertisingData {

  /** The unsigned big-endian number of length bytes at offset; at most 8 bytes. */
  public static long getBytesBigEndianAsLong(byte[] data, int offset, int length) {
    if (length > 8 || offset < 0 || offset + length > data.length) {
      throw new IllegalArgumentException("Cannot read " + length + " bytes at " + offset);
    }
    long value = 0;
    for (int i = offset; i < offset + length; i++) {
      value = (value << 8) | (data[i] & 0xff);
    }
    return value;
  }

  private AdvertisingData() {}
}
