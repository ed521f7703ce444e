/*
 * Compiles a GL program that transforms each vertex by one matrix and draws the texture with every
 * texel's alpha multiplied by a uniform. The constructor looks up the attribute and uniform
 * locations that the base Shader fields hold. setAlpha writes the opacity uniform, which takes
 * effect only while this program is bound.
 */
package com.google.android.apps.lightcycle.shaders;

import android.opengl.GLES20;

import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.android.apps.lightcycle.opengl.Shader;

/** Draws a texture with an overall opacity. */
public class TransparencyShader extends Shader {

  private static final String VERTEX_SHADER =
      "uniform mat4 uMVPMatrix;\n"
      + "attribute vec4 aPosition;\n"
      + "attribute vec2 aTextureCoord;\n"
      + "varying vec2 vTextureCoord;\n"
      + "void main() {\n"
      + "  gl_Position = uMVPMatrix * aPosition;\n"
      + "  vTextureCoord = aTextureCoord;\n"
      + "}\n";

  private static final String FRAGMENT_SHADER =
      "precision mediump float;\n"
      + "uniform sampler2D sTexture;\n"
      + "uniform float uAlpha;\n"
      + "varying vec2 vTextureCoord;\n"
      + "void main() {\n"
      + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
      + "  gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n"
      + "}\n";

  private final int alphaIndex;

  public TransparencyShader() throws OpenGLException {
    mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    mVertexIndex = getAttribute(mProgram, "aPosition");
    mTexCoordIndex = getAttribute(mProgram, "aTextureCoord");
    mTransformIndex = getUniform(mProgram, "uMVPMatrix");
    // Looked up once here; setAlpha reuses this location on every frame.
    alphaIndex = getUniform(mProgram, "uAlpha");
  }

  /** The opacity, from 0 (invisible) to 1; the program must be bound. */
  public void setAlpha(float alpha) {
    // glUniform1f writes to whichever program is in use, so the shader must be bound before this
    // call.
    GLES20.glUniform1f(alphaIndex, alpha);
  }
}
