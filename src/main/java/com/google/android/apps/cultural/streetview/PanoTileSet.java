/*
 * Serves one zoom level of a panorama to the viewer as a grid of tiles. The constructor copies
 * each tile's bytes into a map keyed by its packed coordinates, and getTile decodes a fresh bitmap
 * on each call. setMaximumTextureSize sets a scale of at most 1, which shrinks the decoded tiles
 * and every size reported. Tiles fetched before it is called stay unscaled.
 */
package com.google.android.apps.cultural.streetview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.apps.lightcycle.viewer.Tile;
import com.google.android.apps.lightcycle.viewer.TileProvider;
import com.google.protos.micro.cultural;

import java.util.HashMap;
import java.util.Map;

/** The tiles of a Street View panorama at one zoom level, decoded from the server's response. */
public class PanoTileSet implements TileProvider {

  private final TiledPanoMetadata metadata;
  private final int width;
  private final int height;
  private final Map<Long, byte[]> tiles = new HashMap<>();
  private float scale = 1f;

  public PanoTileSet(cultural.mobile.Resource.StreetView streetView, TiledPanoMetadata metadata) {
    this.metadata = metadata;
    this.width = metadata.getImageWidthForZoom(streetView.getZoomLevel());
    this.height = metadata.getImageHeightForZoom(streetView.getZoomLevel());
    for (cultural.mobile.Resource.StreetView.Tile tile : streetView.getTileList()) {
      // A later tile with the same x and y replaces the earlier one.
      tiles.put(key(tile.getX(), tile.getY()), tile.getData().toByteArray());
    }
  }

  private static long key(int x, int y) {
    // Packs x into the upper 32 bits and y into the lower 32. The mask stops a negative y from
    // sign-extending over x, so x=1, y=-1 gives 0x1FFFFFFFF.
    return ((long) x << 32) | (y & 0xffffffffL);
  }

  public TiledPanoMetadata getMetadata() {
    return metadata;
  }

  /** The tile's image, scaled down to the maximum texture size; null when the tile is missing. */
  @Override
  public Tile getTile(int x, int y) {
    byte[] data = tiles.get(key(x, y));
    // Bytes that fail to decode also give null, so a corrupt tile is treated like a missing one.
    Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    if (bitmap == null) {
      return null;
    }
    if (scale != 1f) {
      bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
          Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
    return new Tile(bitmap, x, y, bitmap.getWidth(), bitmap.getHeight());
  }

  @Override
  public int getTileSize() {
    return Math.round(metadata.getTileWidth() * scale);
  }

  @Override
  public int getTileCountX() {
    // Ceiling division: a width of 1000 pixels with 512-pixel tiles gives 2 columns.
    return (width + metadata.getTileWidth() - 1) / metadata.getTileWidth();
  }

  @Override
  public int getTileCountY() {
    return (height + metadata.getTileHeight() - 1) / metadata.getTileHeight();
  }

  @Override
  public int getLastColumnWidth() {
    // Width of the partial last column, scaled: with those numbers it is 1000 - 512 = 488 pixels
    // at scale 1.
    return Math.round((width - (getTileCountX() - 1) * metadata.getTileWidth()) * scale);
  }

  @Override
  public int getLastRowHeight() {
    return Math.round((height - (getTileCountY() - 1) * metadata.getTileHeight()) * scale);
  }

  @Override
  public void setMaximumTextureSize(int size) {
    // The scale only ever shrinks: a limit of 256 with 512-pixel tiles gives 0.5, while a larger
    // limit keeps 1. Only the tile width is considered.
    scale = Math.min(1f, (float) size / metadata.getTileWidth());
  }

  @Override
  public float getScale() {
    return scale;
  }
}
