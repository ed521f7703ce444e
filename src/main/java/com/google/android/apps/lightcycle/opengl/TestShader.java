/*
 * Compiles a minimal GLSL program that multiplies each vertex by one model-view-projection matrix
 * and fills every fragment with one fixed opaque colour, then stores the program and its attribute
 * and uniform locations in the inherited Shader fields.
 */
package com.google.android.apps.lightcycle.opengl;

public class TestShader extends Shader {

  private final String mVertexShader =
      "uniform mat4 uMVPMatrix;                   \n" +
      "attribute vec4 aPosition;                   \n" +
      "void main()                                 \n" +
      "{                                           \n" +
      "   gl_Position = uMVPMatrix * aPosition;    \n" +
      "}                                           \n";
  
  private String mFragmentShader =
    "precision mediump float;                       \n" +
    "void main()                                    \n" +
    "{                                              \n" +
    "  gl_FragColor = vec4( 0.0, 0.2, 1.0, 1.0 );   \n" +
    "}                                              \n";
  
  public TestShader() throws OpenGLException {
    // The program must be linked before the lookups below, which query it by name.
    mProgram = createProgram(mVertexShader, mFragmentShader);
    mVertexIndex = getAttribute(mProgram, "aPosition");
    mTransformIndex = getUniform(mProgram, "uMVPMatrix");
  }
}
