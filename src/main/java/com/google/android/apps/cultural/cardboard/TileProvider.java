package com.google.android.apps.cultural.cardboard;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

/** The tiles of a zoomable (microscope) image, by pyramid level. */
public interface TileProvider {

  /** The sizes of the image's pyramid levels and tiles. */
  ListenableFuture<cultural.mobile.TileInfo> getTileInfo();

  /** The tile at column x and row y of level z. */
  ListenableFuture<Bitmap> getTile(int x, int y, int z);
}
