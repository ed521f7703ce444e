package com.google.android.apps.cultural.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A utility for creating thumbnails.
 */
public class Thumbnailer {

  private Thumbnailer() {}

  /**
   * Decodes in two passes: bounds only, then a subsampled decode. longSide must be non-zero. When
   * square is true, the result is center-cropped.
   */
  public static Bitmap thumbnailFromImageFile(String path, int longSide, boolean square)
      throws IOException {
    FileInputStream fis = new FileInputStream(path);
    Bitmap image;
    try {
      BitmapFactory.Options justBoundsOpts = new BitmapFactory.Options();
      justBoundsOpts.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(fis, null, justBoundsOpts);

      // The bounds pass consumed the stream, so it is closed and reopened. Setting fis to null
      // keeps the finally block from closing it twice.
      fis.close();
      fis = null;

      // Find the bitmap's largest dimension
      int currentLongSide = Math.max(justBoundsOpts.outWidth, justBoundsOpts.outHeight);

      // Calculate the image scale so it fits within `longSide`
      int scale = currentLongSide / longSide;

      // Decode the bitmap but sample the pixels to make the bitmap smaller to the expected size.
      fis = new FileInputStream(path);
      BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
      // The scale comes from integer division. 3000 / 500 gives 6, but 1100 / 500 gives 2, so the
      // result may exceed longSide. BitmapFactory treats values below 1 as 1.
      decodeOpts.inSampleSize = scale;
      decodeOpts.inPurgeable = true;

      image = CulturalBitmapFactory.decodeStream(fis, null, decodeOpts);
      if (!square || image == null) {
        return image;
      }
      image = createSquareBitmap(image);
    } finally {
      if (fis != null) {
        fis.close();
      }
    }
    return image;
  }

  /**
   * Create square bitmap from the given one.
   */
  public static Bitmap createSquareBitmap(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    if (width == height) {
      return Bitmap.createBitmap(bitmap);
    }

    if (width > height) {
      // Keeps the middle of the longer side: 400x300 gives an x offset of 50 and a 300x300 bitmap.
      return Bitmap.createBitmap(bitmap, (width - height) / 2, 0, height, height);
    }

    return Bitmap.createBitmap(bitmap, 0, (height - width) / 2, width, width);
  }

  /**
   * Decode a purgeable bitmap from the given bytes, using the global {@link
   * Thumbnailer#PURGEABLE_OPTIONS}.
   *
   * @param imageBytes byte array of the encoded image.
   * @return decoded bitmap, or null if imageBytes is invalid.
   */
  public static Bitmap decodePurgeableBitmap(byte[] imageBytes) {
    // PURGEABLE_OPTIONS is one shared instance used by every call. Returns null and logs when the
    // bytes cannot be decoded.
    Bitmap imageBitmap = CulturalBitmapFactory.decodeByteArray(
        imageBytes, 0, imageBytes.length, PURGEABLE_OPTIONS);
    if (imageBitmap == null) {
      Log.e(TAG, "Bitmap decoding failed. Bytes length: " + imageBytes.length);
    }
    return imageBitmap;
  }

  private static final String TAG = "ci.Thumbnailer";

  private static final boolean DEBUG = false;

  private static final BitmapFactory.Options PURGEABLE_OPTIONS = new BitmapFactory.Options();

  static {
    PURGEABLE_OPTIONS.inPurgeable = true;
  }
}
