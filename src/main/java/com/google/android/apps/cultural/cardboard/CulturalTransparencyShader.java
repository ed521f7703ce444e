package com.google.android.apps.cultural.cardboard;

import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.android.apps.lightcycle.shaders.TransparencyShader;

/** The shader of the Cardboard sprites: a texture with an opacity, fully opaque by default. */
public class CulturalTransparencyShader extends TransparencyShader {

  public CulturalTransparencyShader() throws OpenGLException {
    super();
  }

  @Override
  public void bind() {
    super.bind();
    setAlpha(1.0f);
  }
}
