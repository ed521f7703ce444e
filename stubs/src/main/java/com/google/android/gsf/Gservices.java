// Stand-in for the Google services settings store (com.google.android.gsf.Gservices), which is
// not served: it reads the device's global settings, where a device or a test puts values.
package com.google.android.gsf;

import android.content.ContentResolver;
import android.provider.Settings;

/** Server-pushed settings of the device. */
public final class Gservices {

  /** Returns the value under the key, or null when there is none. */
  public static String getString(ContentResolver resolver, String key) {
    return Settings.Global.getString(resolver, key);
  }

  private Gservices() {}
}
