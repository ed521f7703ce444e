/*
 * Builds sphere geometry for a tiled panorama and draws it one tile at a time. build turns the
 * image's tile grid into one vertex and texture-coordinate buffer per tile, stored row-major. draw
 * then asks the TextureLoaderManager for each tile's texture and skips any tile not yet loaded. A
 * shader must be set before draw, or it throws.
 */
package com.google.android.apps.lightcycle.opengl;

import android.opengl.GLES20;

import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.android.apps.lightcycle.viewer.TileProvider;

import java.nio.FloatBuffer;

/**
 * The part of a sphere that a panorama covers, seen from its center: one patch for each tile,
 * textured with the tile once its texture is loaded.
 */
public class PartialSphere {

  /**
   * Each patch is an 8 by 8 grid of cells. Two triangles per cell give 8 * 8 * 6 = 384 vertices.
   */
  private static final int PATCH_STEPS = 8;

  private final float radius;
  private TextureLoaderManager textureLoader;
  private Shader shader;
  private int tileCountX;
  private int tileCountY;
  private FloatBuffer[] vertices = new FloatBuffer[0];
  private FloatBuffer[] texCoords = new FloatBuffer[0];

  public PartialSphere(float radius, TextureLoaderManager textureLoader) {
    this.radius = radius;
    this.textureLoader = textureLoader;
  }

  public void setShader(Shader shader) {
    this.shader = shader;
  }

  public void setImage(PanoramaImage image, TextureLoaderManager textureLoader) {
    build(image.getTileProvider(), image.getOffsetLeftRad(), image.getOffsetTopRad(),
        image.getTileSizeRad(), image.getLastColumnWidthRad(), image.getLastRowHeightRad(),
        textureLoader);
  }

  /**
   * Lays the tiles out from the given yaw and polar angle, in radians, each tileSizeRad wide and
   * high but for the last column and row.
   */
  protected void build(TileProvider provider, float offsetLeftRad, float offsetTopRad,
      float tileSizeRad, float lastColumnWidthRad, float lastRowHeightRad,
      TextureLoaderManager loader) {
    textureLoader = loader;
    tileCountX = provider.getTileCountX();
    tileCountY = provider.getTileCountY();
    // Index y * tileCountX + x. For example, with 3 columns, tile (2, 1) is at 5.
    vertices = new FloatBuffer[tileCountX * tileCountY];
    texCoords = new FloatBuffer[tileCountX * tileCountY];
    for (int y = 0; y < tileCountY; y++) {
      // Only the last row and column may be narrower. Every tile still starts at offset plus index
      // times tileSizeRad, so a short last tile does not move the others.
      float height = y == tileCountY - 1 ? lastRowHeightRad : tileSizeRad;
      for (int x = 0; x < tileCountX; x++) {
        float width = x == tileCountX - 1 ? lastColumnWidthRad : tileSizeRad;
        buildPatch(y * tileCountX + x, offsetLeftRad + x * tileSizeRad,
            offsetTopRad + y * tileSizeRad, width, height);
      }
    }
  }

  private void buildPatch(int index, float yaw, float polar, float width, float height) {
    // 384 vertices need 1152 position floats and 768 texture floats.
    int count = PATCH_STEPS * PATCH_STEPS * 6;
    float[] positions = new float[count * 3];
    float[] uvs = new float[count * 2];
    int p = 0;
    int t = 0;
    // Two triangles per cell: (0,0),(1,0),(0,1), then (1,0),(1,1),(0,1).
    int[][] corners = {{0, 0}, {1, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 1}};
    for (int row = 0; row < PATCH_STEPS; row++) {
      for (int column = 0; column < PATCH_STEPS; column++) {
        for (int[] corner : corners) {
          float u = (float) (column + corner[0]) / PATCH_STEPS;
          float v = (float) (row + corner[1]) / PATCH_STEPS;
          // u and v run from 0 to 1 across the patch, so the whole tile texture spans it.
          double phi = yaw + u * width;
          double theta = polar + v * height;
          // theta is measured from the +y axis, and phi = 0 faces -z. For example, theta = π/2 and
          // phi = 0 give (0, 0, -radius).
          positions[p++] = (float) (radius * Math.sin(theta) * Math.sin(phi));
          positions[p++] = (float) (radius * Math.cos(theta));
          positions[p++] = (float) (-radius * Math.sin(theta) * Math.cos(phi));
          uvs[t++] = u;
          uvs[t++] = v;
        }
      }
    }
    // The direct buffers use native byte order, so GL can read them in place.
    vertices[index] = Sprite.floatBuffer(positions);
    texCoords[index] = Sprite.floatBuffer(uvs);
  }

  /** Draws the tiles whose textures are loaded with the bound shader; others are asked for. */
  public void draw(float[] modelViewProjection) throws OpenGLException {
    if (shader == null) {
      throw new OpenGLException("No shader");
    }
    shader.setTransform(modelViewProjection);
    for (int y = 0; y < tileCountY; y++) {
      for (int x = 0; x < tileCountX; x++) {
        // An unloaded tile returns -1 and starts its load. It is drawn on a later frame.
        int texture = textureLoader.getTexture(x, y);
        if (texture < 0) {
          continue;
        }
        int index = y * tileCountX + x;
        shader.setVertices(vertices[index]);
        shader.setTexCoords(texCoords[index]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Capacity / 3 is the vertex count, 384 for each patch.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertices[index].capacity() / 3);
      }
    }
  }
}
