package com.google.android.apps.lightcycle.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers of the panorama code. */
public final class FileUtil {

  private FileUtil() {}

  /** Copies the stream into the file, replacing it, and closes the stream. */
  public static void storeFile(InputStream input, File destination) throws IOException {
    try (InputStream in = input; OutputStream out = new FileOutputStream(destination)) {
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
      }
    }
  }
}
