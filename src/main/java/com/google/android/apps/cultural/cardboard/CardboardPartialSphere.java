package com.google.android.apps.cultural.cardboard;

import com.google.android.apps.lightcycle.math.Vector3;
import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.android.apps.lightcycle.opengl.PartialSphere;
import com.google.android.apps.lightcycle.opengl.TextureLoaderManager;

/** The sphere of a Cardboard panorama. */
public class CardboardPartialSphere extends PartialSphere {

  public CardboardPartialSphere(float radius, TextureLoaderManager textureLoader) {
    super(radius, textureLoader);
  }

  public void setImage(CardboardPanoramaImage image, TextureLoaderManager textureLoader) {
    build(image.getTileProvider(), image.getOffsetLeftRad(), image.getOffsetTopRad(),
        image.getTileSizeRad(), image.getLastColumnWidthRad(), image.getLastRowHeightRad(),
        textureLoader);
  }

  /**
   * Draws the whole sphere; every tile is visible from some direction of the head, so the view
   * direction and detail level don't narrow what is drawn.
   */
  public void draw(float[] modelViewProjection, Vector3 viewDirection, int detailLevel)
      throws OpenGLException {
    draw(modelViewProjection);
  }
}
