/*
 * Helpers for drawing with a lit, textured GL program. GlParamHolder looks up the program's
 * attribute and uniform locations once. drawTriangles then uses those locations to set the
 * lighting and matrix uniforms, point each vertex attribute at its buffer, bind the texture to
 * unit 0 and draw. glUniform calls act on the program currently in use, so the caller must make
 * the holder's program current before drawing. The sprite builders pair a CulturalSprite with a
 * CulturalTransparencyShader, which has to be set before the sprite is initialised.
 */
package com.google.android.apps.cultural.cardboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.google.android.apps.lightcycle.opengl.OpenGLException;

import java.nio.FloatBuffer;

/**
 * GL helpers of the Cardboard renderers, which draw with the program of raw/light_vertex and
 * raw/grid_fragment.
 */
public final class CulturalGlUtils {

  /** The attribute and uniform locations of the lit, textured program. */
  public static class GlParamHolder {
    public final int positionParam;
    public final int normalParam;
    public final int colorParam;
    public final int textureCoordParam;
    public final int modelViewProjectionParam;
    public final int modelViewParam;
    public final int modelParam;
    public final int lightPosParam;
    public final int lightScaleParam;
    public final int isFloorParam;
    public final int textureParam;
    public final int ambientLightParam;
    public final int alphaParam;

    /**
     * The GL lookups return -1 for a name the linked program lacks or doesn't use. GL ignores
     * uniform calls made with location -1.
     */
    public GlParamHolder(int program) {
      positionParam = GLES20.glGetAttribLocation(program, "a_Position");
      normalParam = GLES20.glGetAttribLocation(program, "a_Normal");
      colorParam = GLES20.glGetAttribLocation(program, "a_Color");
      textureCoordParam = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
      modelViewProjectionParam = GLES20.glGetUniformLocation(program, "u_MVP");
      modelViewParam = GLES20.glGetUniformLocation(program, "u_MVMatrix");
      modelParam = GLES20.glGetUniformLocation(program, "u_Model");
      lightPosParam = GLES20.glGetUniformLocation(program, "u_LightPos");
      lightScaleParam = GLES20.glGetUniformLocation(program, "u_LightScale");
      isFloorParam = GLES20.glGetUniformLocation(program, "u_IsFloor");
      textureParam = GLES20.glGetUniformLocation(program, "u_Texture");
      ambientLightParam = GLES20.glGetUniformLocation(program, "u_AmbientLight");
      alphaParam = GLES20.glGetUniformLocation(program, "u_Alpha");
    }
  }

  /** The matrices of one frame. */
  public static class MatrixHolder {
    /**
     * Each float[16] holds a 4x4 matrix in the column-major layout that android.opengl.Matrix
     * reads and writes.
     */
    public final float[] cameraMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] headViewMatrix = new float[16];
    public final float[] modelCubeMatrix = new float[16];
    public final float[] modelViewMatrix = new float[16];
    public final float[] modelViewProjectionMatrix = new float[16];
    public final float[] forwardVector = new float[3];
  }

  /** Uploads the bitmap into the texture. */
  public static void bindBitmapToGlTexture(Bitmap bitmap, int textureHandle) {
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
    // Linear filtering with a non-mipmap minification filter and clamp-to-edge wrapping lets an
    // OpenGL ES 2.0 texture with non-power-of-two sides still be complete and sample correctly.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
        GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
        GLES20.GL_CLAMP_TO_EDGE);
    // Uploads mip level 0 in the bitmap's own format. The texture stays bound to GL_TEXTURE_2D on
    // whichever texture unit is active.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
  }

  /** Logs a pending GL error, with the operation that raised it. */
  public static void checkGLError(String tag, String operation) {
    int error;
    // glGetError reports one error flag per call, so the loop drains all pending flags. Otherwise
    // a later check would report them against the wrong operation.
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      Log.e(tag, operation + ": glError " + error);
    }
  }

  /**
   * Draws textured triangles with the lit program. A negative light leaves the current lighting
   * as it is.
   */
  public static void drawTriangles(GlParamHolder params, int vertexCount, FloatBuffer colors,
      FloatBuffer vertices, FloatBuffer normals, int textureHandle, FloatBuffer textureCoords,
      float diffuseLight, float ambientLight, float[] modelViewProjection) {
    // Uniforms keep their values between draws, so skipping the call for a negative light reuses
    // the previous draw's value.
    if (diffuseLight >= 0) {
      GLES20.glUniform1f(params.lightScaleParam, diffuseLight);
    }
    if (ambientLight >= 0) {
      GLES20.glUniform1f(params.ambientLightParam, ambientLight);
    }
    GLES20.glUniformMatrix4fv(params.modelViewProjectionParam, 1, false, modelViewProjection, 0);
    // The buffer forms of glVertexAttribPointer read from the buffer's current position, so each
    // buffer is rewound first. Stride 0 means tightly packed data: 3 floats per vertex for
    // positions and normals, 4 for colors, 2 for texture coordinates.
    vertices.position(0);
    GLES20.glVertexAttribPointer(params.positionParam, 3, GLES20.GL_FLOAT, false, 0, vertices);
    normals.position(0);
    GLES20.glVertexAttribPointer(params.normalParam, 3, GLES20.GL_FLOAT, false, 0, normals);
    colors.position(0);
    GLES20.glVertexAttribPointer(params.colorParam, 4, GLES20.GL_FLOAT, false, 0, colors);
    textureCoords.position(0);
    GLES20.glVertexAttribPointer(
        params.textureCoordParam, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
    GLES20.glUniform1i(params.textureParam, 0);
    // Two triangles need vertexCount 6, which reads 18 position, 18 normal, 24 color and 12
    // texture-coordinate floats.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
  }

  /** A 3D sprite of a drawable resource, its larger side the size, at the depth. */
  public static CulturalSprite buildSpriteFromResource(Context context, int resourceId,
      float size, float depth) throws OpenGLException {
    CulturalSprite sprite = new CulturalSprite();
    sprite.setShader(new CulturalTransparencyShader());
    // init3D returns false when the resource can't be decoded into a bitmap. That failure becomes
    // an exception here, so callers never get a sprite without a texture.
    if (!sprite.init3D(context, resourceId, size, depth)) {
      throw new OpenGLException("Cannot load sprite resource " + resourceId);
    }
    return sprite;
  }

  /** A 2D sprite of a drawable resource, at the depth, scaled. */
  public static CulturalSprite buildSpriteFromResource2D(Context context, int resourceId,
      float depth, float scale) throws OpenGLException {
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
    RectF usedBounds = new RectF();
    // usedBounds receives the area the original image covers. Its width and height become init2D's
    // maxU and maxV, which init2D treats as the fractions of the bitmap to draw.
    bitmap = GeometryHelper.makePowerOf2Bitmap(bitmap, usedBounds);
    CulturalSprite sprite = new CulturalSprite();
    sprite.setShader(new CulturalTransparencyShader());
    sprite.init2D(bitmap, depth, scale, usedBounds.width(), usedBounds.height());
    return sprite;
  }

  private CulturalGlUtils() {}
}
