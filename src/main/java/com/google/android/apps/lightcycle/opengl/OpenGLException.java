package com.google.android.apps.lightcycle.opengl;

/** An OpenGL call failed: a shader did not compile or link, or a location was not found. */
public class OpenGLException extends Exception {

  public OpenGLException(String message) {
    super(message);
  }
}
