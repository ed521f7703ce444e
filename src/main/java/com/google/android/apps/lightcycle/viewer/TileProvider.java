package com.google.android.apps.lightcycle.viewer;

/**
 * The tiles of a panorama image, in columns and rows of one size, but for the last column and row,
 * which may be narrower.
 */
public interface TileProvider {

  /** The tile at the column and row; its image is decoded on the calling thread. */
  Tile getTile(int x, int y);

  int getTileSize();

  int getTileCountX();

  int getTileCountY();

  int getLastColumnWidth();

  int getLastRowHeight();

  /** Tiles larger than the size are scaled down to it. */
  void setMaximumTextureSize(int size);

  /** The factor by which the tiles are scaled down, 1 when they are not. */
  float getScale();
}
