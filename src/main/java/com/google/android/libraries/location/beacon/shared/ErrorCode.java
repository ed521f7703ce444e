/*
 * Enumerates two error kinds, INTERNAL and BT_DISABLED, by name only.
 */
package com.google.android.libraries.location.beacon.shared;

/** Error codes. */
public enum ErrorCode {
  INTERNAL,
  BT_DISABLED,
}
