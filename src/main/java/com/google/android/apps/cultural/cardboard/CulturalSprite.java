package com.google.android.apps.cultural.cardboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.android.apps.lightcycle.opengl.Sprite;

/**
 * A sprite of the Cardboard screens: either a 2D overlay placed in pixels, or a 3D quad placed in
 * the scene by its own transform.
 */
public class CulturalSprite extends Sprite {

  private final float[] transform = new float[16];
  private final float[] combined = new float[16];

  public CulturalSprite() {
    Matrix.setIdentityM(transform, 0);
  }

  /**
   * A 2D sprite, in pixels scaled, of the part (0, 0) to (maxU, maxV) of a power-of-two bitmap,
   * where the maxima are fractions of the bitmap, at the depth.
   */
  public void init2D(Bitmap bitmap, float depth, float scale, float maxU, float maxV)
      throws OpenGLException {
    checkShader();
    init(bitmap, bitmap.getWidth() * maxU * scale, bitmap.getHeight() * maxV * scale, depth,
        maxU, maxV);
  }

  /**
   * A 3D sprite of the part (0, 0) to (maxU, maxV) of the drawable's bitmap, whose larger side
   * measures largestDimension world units, at depth z.
   */
  public boolean init3D(BitmapDrawable drawable, float largestDimension, float z, float maxU,
      float maxV) throws OpenGLException {
    checkShader();
    Bitmap bitmap = drawable.getBitmap();
    if (bitmap == null || maxU <= 0 || maxV <= 0) {
      return false;
    }
    float width = bitmap.getWidth() * maxU;
    float height = bitmap.getHeight() * maxV;
    float unit = largestDimension / Math.max(width, height);
    init(bitmap, width * unit, height * unit, z, maxU, maxV);
    return true;
  }

  /** A 3D sprite of a drawable resource. */
  public boolean init3D(Context context, int resourceId, float largestDimension, float z)
      throws OpenGLException {
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
    if (bitmap == null) {
      return false;
    }
    return init3D(new BitmapDrawable(context.getResources(), bitmap), largestDimension, z, 1f, 1f);
  }

  private void checkShader() throws OpenGLException {
    if (getShader() == null) {
      throw new OpenGLException("Set the shader first");
    }
  }

  /** The sprite's place in the scene, applied before the view-projection of drawNoBinding. */
  public void setTransform(float[] newTransform) {
    System.arraycopy(newTransform, 0, transform, 0, 16);
  }

  /** Draws the 3D sprite with its already bound shader. */
  public void drawNoBinding(float[] modelViewProjection) throws OpenGLException {
    Matrix.multiplyMM(combined, 0, modelViewProjection, 0, transform, 0);
    drawQuad(combined);
  }

  /** Draws the 2D sprite with its lower left corner at the pixel (x, y) of the projection. */
  public void draw(float[] projection, int x, int y) throws OpenGLException {
    Matrix.translateM(combined, 0, projection, 0, x + getWidth() / 2f, y + getHeight() / 2f, 0);
    getShader().bind();
    drawQuad(combined);
  }

  /** Frees the texture. */
  public void remove() {
    if (mTextureId >= 0) {
      GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
      mTextureId = -1;
    }
  }
}
