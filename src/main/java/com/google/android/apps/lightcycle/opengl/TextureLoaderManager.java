package com.google.android.apps.lightcycle.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.google.android.apps.lightcycle.util.Callback;
import com.google.android.apps.lightcycle.viewer.Tile;
import com.google.android.apps.lightcycle.viewer.TileProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the textures of a panorama's tiles as the renderer asks for them: the tile images are
 * decoded on a background thread, uploaded on the GL thread at the next request, and a render is
 * asked for when an image is ready.
 */
public class TextureLoaderManager {

  private static final String TAG = "TextureLoaderManager";
  private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

  private final TileProvider tileProvider;
  private final Map<Long, Integer> textures = new HashMap<>();
  private final Map<Long, Tile> decoded = new HashMap<>();
  private final Set<Long> loading = new HashSet<>();
  private Callback<Void> triggerRenderCallback;
  private int generation;

  public TextureLoaderManager(TileProvider tileProvider) {
    this.tileProvider = tileProvider;
  }

  public synchronized void setTriggerRenderCallback(Callback<Void> callback) {
    triggerRenderCallback = callback;
  }

  /**
   * Returns the texture of the tile, or -1 while its image is being loaded. Call on the GL
   * thread.
   */
  public int getTexture(int x, int y) {
    long key = ((long) x << 32) | (y & 0xffffffffL);
    Tile tile;
    synchronized (this) {
      Integer texture = textures.get(key);
      if (texture != null) {
        return texture;
      }
      tile = decoded.remove(key);
      if (tile == null) {
        if (loading.add(key)) {
          load(key, x, y, generation);
        }
        return -1;
      }
    }
    int[] handle = new int[1];
    GLES20.glGenTextures(1, handle, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
        GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
        GLES20.GL_CLAMP_TO_EDGE);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tile.bitmap, 0);
    synchronized (this) {
      textures.put(key, handle[0]);
    }
    return handle[0];
  }

  private void load(final long key, final int x, final int y, final int loadGeneration) {
    LOADER.execute(new Runnable() {
      @Override
      public void run() {
        Tile tile = null;
        try {
          tile = tileProvider.getTile(x, y);
        } catch (RuntimeException e) {
          Log.w(TAG, "Tile " + x + "," + y + " failed", e);
        }
        Callback<Void> callback;
        synchronized (TextureLoaderManager.this) {
          if (loadGeneration != generation) {
            return;
          }
          loading.remove(key);
          if (tile == null || tile.bitmap == null) {
            return;
          }
          decoded.put(key, tile);
          callback = triggerRenderCallback;
        }
        if (callback != null) {
          callback.onCallback(null);
        }
      }
    });
  }

  /** Forgets all tiles and deletes their textures. Call on the GL thread. */
  public synchronized void reset() {
    generation++;
    for (int texture : textures.values()) {
      GLES20.glDeleteTextures(1, new int[] {texture}, 0);
    }
    textures.clear();
    decoded.clear();
    loading.clear();
  }
}
