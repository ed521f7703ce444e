package com.google.android.apps.lightcycle.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured quad, drawn through a {@link Shader}. Its texture is made from a bitmap on the GL
 * thread; a 2D sprite is placed in pixels, a 3D sprite in world units.
 */
public class Sprite {

  protected Shader mShader;
  protected int mTextureId = -1;
  protected FloatBuffer mVertices;
  protected FloatBuffer mTexCoords;
  protected int mWidth;
  protected int mHeight;
  private PointF mPosition = new PointF();
  private final float[] mModel = new float[16];
  private final float[] mTransformed = new float[16];

  /** Makes a sprite of the drawable, scaled, with its size in pixels. */
  public void init2D(Context context, int drawableId, int textureId, float scale) {
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
    init(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, 0f, 1f, 1f);
    bitmap.recycle();
  }

  /**
   * Uploads the bitmap as the texture, of which the part (0, 0) to (maxU, maxV) is shown on a
   * quad of the given size centered on the origin at depth z.
   */
  protected void init(Bitmap bitmap, float width, float height, float z, float maxU, float maxV) {
    mWidth = Math.round(width);
    mHeight = Math.round(height);
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    mTextureId = textures[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    float w = width / 2;
    float h = height / 2;
    mVertices = floatBuffer(new float[] {-w, -h, z, w, -h, z, -w, h, z, w, h, z});
    mTexCoords = floatBuffer(new float[] {0, maxV, maxU, maxV, 0, 0, maxU, 0});
  }

  protected static FloatBuffer floatBuffer(float[] values) {
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values).position(0);
    return buffer;
  }

  public void setShader(Shader shader) {
    mShader = shader;
  }

  public Shader getShader() {
    return mShader;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  public void setPosition(PointF position) {
    mPosition = new PointF(position.x, position.y);
  }

  public PointF getPosition() {
    return mPosition;
  }

  /** Draws the sprite at its position, turned by the angle and scaled, under the transform. */
  public void drawRotatedScaled(float[] transform, float rotationDegrees, float scale)
      throws OpenGLException {
    Matrix.setIdentityM(mModel, 0);
    Matrix.translateM(mModel, 0, mPosition.x, mPosition.y, 0);
    Matrix.rotateM(mModel, 0, rotationDegrees, 0, 0, 1);
    Matrix.scaleM(mModel, 0, scale, scale, 1);
    Matrix.multiplyMM(mTransformed, 0, transform, 0, mModel, 0);
    mShader.bind();
    drawQuad(mTransformed);
  }

  /** Draws the quad with the bound shader under the full transform. */
  protected void drawQuad(float[] transform) throws OpenGLException {
    if (mShader == null || mTextureId < 0) {
      throw new OpenGLException("Sprite is not initialized");
    }
    mShader.setTransform(transform);
    mShader.setVertices(mVertices);
    mShader.setTexCoords(mTexCoords);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
  }
}
