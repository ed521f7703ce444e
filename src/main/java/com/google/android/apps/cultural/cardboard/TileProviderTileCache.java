/*
 * Caches painting tiles in an image pyramid, loading them asynchronously from a tile provider. A
 * get at a level above 0 starts a download when no valid entry exists, then returns whatever the
 * pyramid already holds. When a download succeeds, its entry is queued, and onFinishFrame uploads
 * one queued bitmap per frame as a GL texture into the pyramid. The map is bounded by insertion
 * order. Evicting an entry deletes its texture and its pyramid slot.
 */
package com.google.android.apps.cultural.cardboard;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.google.android.apps.cultural.cardboard.ImagePyramid.PaintingTile;
import com.google.android.apps.cultural.common.TokenUnavailableException;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A {@link TileCache} backed by a {@link TileProvider} that caches its tiles.
 */
public class TileProviderTileCache implements TileCache {
  private static final String TAG = "ci.TileProviderTileCache";

  private final TileProvider tileProvider;
  private final LinkedHashMap<String, CacheEntry> cache;
  private final ImagePyramid<PaintingTile> pyramid;

  // Must be thread-safe
  private ConcurrentLinkedQueue<CacheEntry> textureCreationQueue =
      new ConcurrentLinkedQueue<>();

  public TileProviderTileCache(
      TileProvider tileProvider, ImagePyramid<PaintingTile> pyramid, final int maxSize) {
    this.tileProvider = tileProvider;
    this.pyramid = pyramid;
    // This map uses insertion order, and get does not reorder it. When size exceeds maxSize after
    // a put, the entry added earliest is evicted, whether or not it has loaded.
    this.cache = new LinkedHashMap<String, CacheEntry>() {
      @Override protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
        if (size() > maxSize) {
          eldest.getValue().evict();
          return true;
        }
        return false;
      }
    };

    // Request the root tile; this entry is not kept in the cache map.
    new CacheEntry(0, 0, 0);
  }

  @Override
  public ImagePyramid<ImagePyramid.PaintingTile> getPyramid() {
    return pyramid;
  }

  @Override
  public synchronized PaintingTile get(final int x, final int y, final int z, RectF bounds) {
    // Tiles at level 0 are provided by the pyramid, avoid redundantly caching those tiles.
    if (z > 0) {
      String tileKey = getTileKey(x, y, z);
      CacheEntry cacheEntry = cache.get(tileKey);
      // Tile not cached or failed to load
      if (cacheEntry == null || !cacheEntry.valid) {
        // A failed load clears valid, so the next get for that tile replaces the entry and
        // requests the tile again. A pending entry stays valid and is not requested twice.
        cache.put(tileKey, new CacheEntry(x, y, z));
      }
    }
    return pyramid.get(x, y, z, bounds);
  }

  @Override
  public synchronized void clear() {
    // The root tile's entry is not in the map, so its tile survives clear.
    for (Map.Entry<String, CacheEntry> e : cache.entrySet()) {
      e.getValue().evict();
    }
    cache.clear();
    textureCreationQueue.clear();
  }

  private static String getTileKey(int x, int y, int level) {
    StringBuilder sb = new StringBuilder(35);
    // Dashes keep coordinates apart; for example, 1,23,2 gives "1-23-2" and 12,3,2 gives "12-3-2".
    sb.append(x).append("-").append(y).append("-").append(level);
    return sb.toString();
  }

  @Override
  public synchronized void onFinishFrame() {
    // Only one texture is uploaded per frame; the rest wait for later frames.
    CacheEntry cacheEntry = textureCreationQueue.poll();
    if (cacheEntry != null) {
      cacheEntry.createTexture();
    }
  }

  /** An entry in the tile cache. */
  private class CacheEntry {
    final int x, y, z;
    Bitmap bitmap;
    PaintingTile tile;
    volatile boolean valid;
    /** Set by evict; checked on the GL thread before uploading. */
    volatile boolean evicted;

    public CacheEntry(final int x, final int y, final int z) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.valid = true;

      Futures.addCallback(
          tileProvider.getTile(x, y, z),
          new FutureCallback<Bitmap>() {
            @Override public void onFailure(Throwable t) {
              final boolean isCancellationException = t instanceof CancellationException;
              final boolean isTokenException = t instanceof TokenUnavailableException;
              // Cancellations and a token that is not yet available are expected, so they are not
              // logged, only marked for retry.
              if (!isCancellationException && !isTokenException) {
                Log.e(TAG, "Failed to get tile from provider", t);
              }
              valid = false;
            }

            @Override public void onSuccess(Bitmap result) {
              bitmap = result;
              // The GL upload cannot run in this callback; it waits for onFinishFrame.
              textureCreationQueue.add(CacheEntry.this);
            }
          });
    }

    // Must be called on GL thread
    public void createTexture() {
      // evict marks the entry, so an entry evicted before upload creates no texture.
      if (bitmap != null && !evicted) {
        int tex[] = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        CulturalGlUtils.bindBitmapToGlTexture(bitmap, tex[0]);
        CulturalGlUtils.checkGLError(TAG, "Bind tile");
        tile = new PaintingTile(tex[0], z);

        pyramid.put(x, y, z, tile);
        // Once the pixels are on the GPU the bitmap is freed. The bitmap is then null, so a repeat
        // call does nothing.
        bitmap.recycle();
        bitmap = null;
      }
    }

    public void evict() {
      // Setting the flag stops a queued upload. Deleting the texture is a GL call, like the upload
      // in createTexture.
      evicted = true;
      bitmap = null;
      if (tile != null) {
        pyramid.remove(x, y, z);
        int tex[] = new int[] { tile.getTextureHandle() };
        GLES20.glDeleteTextures(1, tex, 0);
        tile = null;
      }
    }
  }
}
