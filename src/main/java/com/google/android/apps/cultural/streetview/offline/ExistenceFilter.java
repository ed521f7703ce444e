package com.google.android.apps.cultural.streetview.offline;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.BitSet;

/**
 * A Bloom filter of panorama ids, as the server sends it in takedown messages. An id is tested by
 * its 64-bit murmur2 hash, whose halves give the filter's bit positions by double hashing.
 *
 * <p>The bitmap travels run-length encoded: varints that count the bits of alternating runs,
 * starting with a run of zeros. The disk format prefixes it with the varints size, expected item
 * count and hash count.
 */
public class ExistenceFilter {

  private final int size;
  private final int numHashes;
  private final BitSet bits;

  ExistenceFilter(int size, int expectedItems, int numHashes, BitSet bits) {
    Preconditions.checkArgument(size > 0 && numHashes > 0, "Empty filter");
    this.size = size;
    this.numHashes = numHashes;
    this.bits = bits;
  }

  public static ExistenceFilter fromCompressedBytes(
      int size, int expectedItems, int numHashes, byte[] bitmapRle) {
    try {
      return new ExistenceFilter(size, expectedItems, numHashes,
          decodeRle(new ByteArrayInputStream(bitmapRle), size));
    } catch (IOException e) {
      throw new IllegalArgumentException("Malformed filter bitmap", e);
    }
  }

  public static ExistenceFilter fromDiskFormatBytes(byte[] bytes) {
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    try {
      int size = readVarint(in);
      int expectedItems = readVarint(in);
      int numHashes = readVarint(in);
      return new ExistenceFilter(size, expectedItems, numHashes, decodeRle(in, size));
    } catch (IOException e) {
      throw new IllegalArgumentException("Malformed filter", e);
    }
  }

  private static BitSet decodeRle(ByteArrayInputStream in, int size) throws IOException {
    BitSet bits = new BitSet(size);
    int position = 0;
    boolean ones = false;
    while (in.available() > 0) {
      int run = readVarint(in);
      if (run < 0 || position + run > size) {
        throw new IOException("Run past the end of the bitmap");
      }
      if (ones) {
        bits.set(position, position + run);
      }
      position += run;
      ones = !ones;
    }
    return bits;
  }

  private static int readVarint(ByteArrayInputStream in) throws IOException {
    int value = 0;
    for (int shift = 0; shift < 35; shift += 7) {
      int b = in.read();
      if (b < 0) {
        throw new IOException("Truncated varint");
      }
      value |= (b & 0x7f) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
    throw new IOException("Malformed varint");
  }

  /** Whether the filter may hold the item of the hash; false means it certainly doesn't. */
  public boolean exists(long hash) {
    int low = (int) hash;
    int high = (int) (hash >>> 32);
    for (int i = 0; i < numHashes; i++) {
      int combined = low + i * high;
      if (!bits.get((combined & Integer.MAX_VALUE) % size)) {
        return false;
      }
    }
    return true;
  }

  /** The 64-bit MurmurHash2 (64A) of the id's UTF-8 bytes. */
  public static long murmur2(String id) {
    byte[] data = id.getBytes(Charsets.UTF_8);
    final long m = 0xc6a4a7935bd1e995L;
    final int r = 47;
    long h = 0xe17a1465L ^ (data.length * m);
    int blocks = data.length / 8;
    for (int i = 0; i < blocks; i++) {
      long k = 0;
      for (int j = 7; j >= 0; j--) {
        k = (k << 8) | (data[i * 8 + j] & 0xff);
      }
      k *= m;
      k ^= k >>> r;
      k *= m;
      h ^= k;
      h *= m;
    }
    int tail = data.length % 8;
    if (tail > 0) {
      for (int j = tail - 1; j >= 0; j--) {
        h ^= (long) (data[blocks * 8 + j] & 0xff) << (8 * j);
      }
      h *= m;
    }
    h ^= h >>> r;
    h *= m;
    h ^= h >>> r;
    return h;
  }
}
