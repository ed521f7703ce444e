package com.google.android.libraries.location.beacon.shared;

/**
 * Contains some functions to format beacon IDs for logging.
 */
public class Formatting {
  /**
   * Callers must keep offset + length within bytes.length; nothing here checks the range.
   */
  private static final int BYTES_BETWEEN_COLONS = 2;

  private static final void appendBytes(StringBuilder builder, byte[] bytes,
      int offset, int length) {
    if (bytes == null) {
      builder.append("null");
    } else {
      // Groups are counted from the right, so only the first group can be short: 3 bytes print as
      // "aa:bbcc", 4 bytes as "aabb:ccdd", and 0 bytes as an empty string.
      int bytesUntilColon = length % BYTES_BETWEEN_COLONS;
      if (bytesUntilColon == 0) {
        bytesUntilColon = BYTES_BETWEEN_COLONS;
      }
      for (int i = 0; i < length; i++) {
        if (bytesUntilColon == 0) {
          builder.append(":");
          bytesUntilColon = BYTES_BETWEEN_COLONS;
        }
        bytesUntilColon--;
        // Masking gives 0..255, so each byte prints as exactly two hex digits, e.g. -1 as "ff".
        builder.append(String.format("%02x", bytes[offset + i] & 0xff));
      }
    }
  }

  private static final void appendBytes(StringBuilder builder, byte[] bytes) {
    if (bytes == null) {
      builder.append("null");
    } else {
      appendBytes(builder, bytes, 0, bytes.length);
    }
  }

  public static final String bytesToString(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    appendBytes(builder, bytes);
    return builder.toString();
  }

  /**
   * Formats a Proximity Beacon API beacon ID to a string for logging.
   *
   * @param beaconId Proximity Beacon API beacon ID.
   * @return String representation of the beacon ID suitable for logging.
   */
  public static String formatBeaconId(BeaconId beaconId) {
    if (beaconId == null) {
      return null;
    }

    StringBuilder builder = new StringBuilder();
    switch (beaconId.type) {
      case 1:
        builder.append("[I] ");
        break;
      case 2:
      case 3:
      case 4:
        if (beaconId.type == 3) {
          builder.append("[Zs] ");
        } else if (beaconId.type == 4) {
          builder.append("[Ze] ");
        } else {
          builder.append("[Zo] ");
        }
        // Only a 16-byte value is split, printed as 10 bytes, " / ", then 6 bytes; other lengths
        // print whole.
        if (beaconId.value.length == 16) {
          // Split a 16-byte value into its 10-byte and 6-byte parts.
          appendBytes(builder, beaconId.value, 0, 10);
          builder.append(" / ");
          appendBytes(builder, beaconId.value, 10, 6);
        } else {
          appendBytes(builder, beaconId.value);
        }
        // Returns here so the shared append after the switch does not print the value a second
        // time.
        return builder.toString();
      case 5:
        builder.append("[A] ");
        break;
      default:
        builder.append("[!] ");
        break;
    }
    appendBytes(builder, beaconId.value);
    return builder.toString();
  }

  /**
   * Formats a proximity beacon device address to a string for logging.
   *
   * @param deviceAddress Proximity beacon device address.
   * @return String representation of the device address suitable for logging.
   */
  public static String formatDeviceAddress(byte[] deviceAddress) {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    // Every byte is colon-separated, e.g. {0x01, 0xab} gives "01:ab"; an empty array gives an
    // empty string.
    for (int i = 0; i < deviceAddress.length; i++) {
      if (first) {
        first = false;
      } else {
        builder.append(":");
      }
      builder.append(String.format("%02x", deviceAddress[i]));
    }
    return builder.toString();
  }

  /**
   * Formats a Proximity Beacon API beacon ID to a beacon name.
   *
   * @param beaconId Proximity Beacon API beacon ID.
   * @return Beacon name of the beacon ID.
   */
  public static String formatBeaconName(BeaconId beaconId) {
    return beaconId == null ? null : beaconId.toBeaconName();
  }
}
