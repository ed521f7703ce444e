package com.google.android.apps.cultural.cardboard;

import android.graphics.RectF;

/**
 * An interface for a cache of painting tiles based on an {@link ImagePyramid}.
 */
public interface TileCache {

  /** Gets the underlying image pyramid associated with this tile cache. This does not include
   * tiles cached on demand which have not yet downloaded */
  ImagePyramid<ImagePyramid.PaintingTile> getPyramid();

  /**
   * Get a tile from the cache.
   *
   * @param x the tile X coordinate
   * @param y the tile Y coordinate
   * @param level the tile level
   */
  ImagePyramid.PaintingTile get(int x, int y, int level, RectF bounds);

  /**
   * Clear the cache.
   */
  void clear();

  /**
   * Called at the end of every frame. Implementations may execute OpenGL commands here.
   */
  void onFinishFrame();
}
