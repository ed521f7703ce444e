/*
 * Adapts Cardboard's stereo callbacks to a CardboardPanoramaViewRenderer. On each new frame it
 * first passes the head's yaw, converted from radians to degrees, to the renderer as a heading
 * offset, then forwards the frame. For each eye it installs that eye's view and projection
 * matrices before asking the renderer to draw. Surface and finish callbacks pass straight through,
 * with null passed for the GL10 argument, since the stereo callbacks receive none.
 */
package com.google.android.apps.cultural.cardboard;

import android.content.Context;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Wrapper around CardboardPanoramaViewRenderer that handles Cardboard rendering. */
public class CardboardPanoramaRenderer implements CardboardView.StereoRenderer {
  /**
   * Near and far clipping distances handed to each eye's perspective matrix.
   */
  private static final float Z_NEAR = 0.1f;
  private static final float Z_FAR = 101.0f;

  private final CardboardPanoramaViewRenderer renderer;
  /**
   * Scratch array reused for the head's angles, so no array is allocated per frame.
   */
  private final float[] eulerAngles;

  public CardboardPanoramaRenderer(
      Context context, CardboardPanoramaViewRenderer renderer) {
    this.renderer = renderer;
    eulerAngles = new float[3];
  }

  @Override
  public void onRendererShutdown() {}

  @Override
  public void onNewFrame(HeadTransform headTransform) {
    if (renderer != null) {
      // Read the head's Euler angles; index 1 is the yaw.
      headTransform.getEulerAngles(eulerAngles, 0 /* offset */);

      // For example, a yaw of about 1.5708 rad becomes 90 degrees.
      float headTrackingOffset = (float) Math.toDegrees(eulerAngles[1]);

      renderer.setHeadingOffset(headTrackingOffset);
    }
    renderer.onNewFrame(headTransform);
  }

  @Override
  public void onDrawEye(Eye eye) {
    // Both matrices are set before the draw call so each eye renders with its own view and
    // projection.
    renderer.setModelViewMatrix(eye.getEyeView());
    renderer.setProjectionMatrix(eye.getPerspective(Z_NEAR, Z_FAR));
    renderer.onDrawFrame((GL10) null);
  }

  @Override
  public void onFinishFrame(Viewport viewport) {
    renderer.onFinishFrame();
  }

  @Override
  public void onSurfaceChanged(int width, int height) {
    renderer.onSurfaceChanged((GL10) null, width, height);
  }

  @Override
  public void onSurfaceCreated(EGLConfig config) {
    renderer.onSurfaceCreated((GL10) null, config);
  }
}
