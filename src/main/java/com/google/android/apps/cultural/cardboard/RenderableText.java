/*
 * Holds, as final fields, a text's pixel bounds together with the vertex buffer, GL texture handle
 * and texture-coordinate buffer used to draw it.
 */
package com.google.android.apps.cultural.cardboard;

import android.graphics.Rect;

import java.nio.FloatBuffer;

/**
 * Renderable text display, holding its GL rendering data.
 */
public class RenderableText {
  public final Rect bounds;
  public final FloatBuffer geometry;
  /**
   * This class only stores the handle; it neither creates nor deletes the texture.
   */
  public final int glTextureHandle;
  public final FloatBuffer textureCoords;

  public RenderableText(Rect bounds, FloatBuffer geometry, int glTextureHandle,
                        FloatBuffer textureCoords) {
    this.bounds = bounds;
    this.geometry = geometry;
    this.glTextureHandle = glTextureHandle;
    this.textureCoords = textureCoords;
  }
}
