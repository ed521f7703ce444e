/*
 * Compiles and links GLES 2.0 programs and feeds their inputs. createProgram builds a program from
 * two sources and frees the shader objects on every path. getAttribute and getUniform turn a
 * missing location into an OpenGLException. A subclass stores the program and locations in the
 * protected fields. After bind, the setters load the transform and the vertex arrays for a draw.
 */
package com.google.android.apps.lightcycle.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program with a position attribute and a transform uniform. Subclasses compile their
 * sources with {@link #createProgram} and look up their locations.
 */
public abstract class Shader {

  protected int mProgram;
  /**
   * A location stays -1 until a subclass looks it up.
   */
  protected int mVertexIndex = -1;
  protected int mTexCoordIndex = -1;
  protected int mTransformIndex = -1;

  /** Compiles and links the two sources into a program. */
  protected static int createProgram(String vertexSource, String fragmentSource)
      throws OpenGLException {
    int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
    int fragmentShader;
    try {
      fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    } catch (OpenGLException e) {
      // Deletes the compiled vertex shader, which no program holds yet, before passing the failure
      // on.
      GLES20.glDeleteShader(vertexShader);
      throw e;
    }
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);
    // Shaders attached to a program are only flagged for deletion. GL frees them with the program,
    // so no handle is kept.
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(fragmentShader);
    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    // The info log is read before the program is deleted, because it is lost afterwards.
    if (status[0] != GLES20.GL_TRUE) {
      String log = GLES20.glGetProgramInfoLog(program);
      GLES20.glDeleteProgram(program);
      throw new OpenGLException("Could not link program: " + log);
    }
    return program;
  }

  private static int compile(int type, String source) throws OpenGLException {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    // A zero status is GL_FALSE, which means the compile failed.
    if (status[0] == 0) {
      String log = GLES20.glGetShaderInfoLog(shader);
      GLES20.glDeleteShader(shader);
      throw new OpenGLException("Could not compile shader: " + log);
    }
    return shader;
  }

  protected static int getAttribute(int program, String name) throws OpenGLException {
    int location = GLES20.glGetAttribLocation(program, name);
    // GL returns -1 for a name that is not an active input, including one the compiler removed as
    // unused.
    if (location == -1) {
      throw new OpenGLException("No attribute " + name);
    }
    return location;
  }

  protected static int getUniform(int program, String name) throws OpenGLException {
    int location = GLES20.glGetUniformLocation(program, name);
    if (location == -1) {
      throw new OpenGLException("No uniform " + name);
    }
    return location;
  }

  /** Makes this the current program. */
  public void bind() {
    GLES20.glUseProgram(mProgram);
  }

  public void setTransform(float[] transform) {
    // The single 4x4 matrix is read untransposed, which is the column-major layout that
    // android.opengl.Matrix produces.
    GLES20.glUniformMatrix4fv(mTransformIndex, 1, false, transform, 0);
  }

  public void setVertices(FloatBuffer vertices) {
    // GL reads from the buffer's current position, so it is rewound first. Each vertex is 3
    // tightly packed floats.
    vertices.position(0);
    GLES20.glVertexAttribPointer(mVertexIndex, 3, GLES20.GL_FLOAT, false, 0, vertices);
    GLES20.glEnableVertexAttribArray(mVertexIndex);
  }

  public void setTexCoords(FloatBuffer texCoords) {
    // Shaders without a texture-coordinate input leave the index at -1, and texture coordinates
    // are ignored for them.
    if (mTexCoordIndex < 0) {
      return;
    }
    texCoords.position(0);
    GLES20.glVertexAttribPointer(mTexCoordIndex, 2, GLES20.GL_FLOAT, false, 0, texCoords);
    GLES20.glEnableVertexAttribArray(mTexCoordIndex);
  }
}
