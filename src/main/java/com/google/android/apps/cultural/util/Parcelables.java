package com.google.android.apps.cultural.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.base.Function;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protobuf.micro.MessageMicro;

/**
 * Generic utilities to help with Parcelable management
 */
public class Parcelables {

  /** Writes a {@link MessageMicro} to a {@link Parcel}. */
  public static final void write(Parcel dest, MessageMicro message) {
    // The length goes before the bytes, and read() must consume them in the same order.
    byte[] bytes = message.toByteArray();
    dest.writeInt(bytes.length);
    dest.writeByteArray(bytes);
  }

  /**
   * Reads a {@link MessageMicro} from a {@link Parcel}. returns null if a proto could not be parsed
   * from the parcel.
   */
  public static <T extends MessageMicro> T read(Parcel source, T message) {
    // Read the proto bytes.
    int length = source.readInt();
    // The size comes from the parcel; readByteArray requires it to match the size stored by
    // writeByteArray.
    byte[] bytes = new byte[length];
    source.readByteArray(bytes);

    T object;
    try {
      // Parses into the caller's instance, merging with any fields it already holds, and returns
      // that same instance.
      message.mergeFrom(bytes);
      object = message;
    } catch (InvalidProtocolBufferMicroException e) {
      Log.e(TAG, "Error in parsing proto " + message.getClass().getName(), e);
      object = null;
    }
    return object;
  }

  /**
   * Create a parcelable from a MessageMicro, useful when you need a parcelable but only have in
   * hand a java protobuf
   */
  public static final Parcelable createParcelableWrapper(final MessageMicro message) {
    return new Parcelable() {
      @Override
      public int describeContents() {
        // No file descriptors are written.
        return 0;
      }

      /**
       * Write to a Parcel.
       */
      @Override
      public void writeToParcel(Parcel dest, int flags) {
        // Uses write(), so the bytes can be read back with read() and an empty message of the same
        // type.
        write(dest, message);
      }
    };
  }

  public static final com.google.common.base.Function<MessageMicro, Parcelable>
      CREATE_PARCELABLE_WRAPPER_FUNCTION =
          new com.google.common.base.Function<MessageMicro, Parcelable>() {
            @Override
            public Parcelable apply(MessageMicro message) {
              return createParcelableWrapper(message);
            }
          };

  private static final String TAG = "ci.Parcelables";
}
