// Stand-in for the micro protobuf runtime (com.google.protobuf.micro), which is not served: an
// immutable sequence of bytes, handed on to protobuf-java's ByteString.
package com.google.protobuf.micro;

import com.google.protobuf.ByteString;

/** Immutable bytes of a bytes field. */
public final class ByteStringMicro {

  public static final ByteStringMicro EMPTY = new ByteStringMicro(ByteString.EMPTY);

  final ByteString bytes;

  ByteStringMicro(ByteString bytes) {
    this.bytes = bytes;
  }

  public static ByteStringMicro copyFrom(byte[] bytes) {
    return new ByteStringMicro(ByteString.copyFrom(bytes));
  }

  public static ByteStringMicro copyFromUtf8(String text) {
    return new ByteStringMicro(ByteString.copyFromUtf8(text));
  }

  public byte[] toByteArray() {
    return bytes.toByteArray();
  }

  public String toStringUtf8() {
    return bytes.toStringUtf8();
  }

  public int size() {
    return bytes.size();
  }

  public boolean isEmpty() {
    return bytes.isEmpty();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ByteStringMicro && bytes.equals(((ByteStringMicro) other).bytes);
  }

  @Override
  public int hashCode() {
    return bytes.hashCode();
  }
}
