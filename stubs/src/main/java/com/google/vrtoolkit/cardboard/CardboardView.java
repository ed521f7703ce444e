// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard), which can't be had here: a GL
// view that renders each frame for two eyes with plain values: the head looks straight ahead and
// the eyes see the scene side by side through one symmetric field of view.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renders a stereo scene through a {@link StereoRenderer}. */
public class CardboardView extends GLSurfaceView {

  /** Draws the scene of each frame, once for each eye. */
  public interface StereoRenderer {
    void onNewFrame(HeadTransform headTransform);

    void onDrawEye(Eye eye);

    void onFinishFrame(Viewport viewport);

    void onSurfaceChanged(int width, int height);

    void onSurfaceCreated(EGLConfig config);

    void onRendererShutdown();
  }

  private final CardboardDeviceParams deviceParams = new CardboardDeviceParams();
  StereoRenderer renderer;

  public CardboardView(Context context) {
    super(context);
  }

  public CardboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setRenderer(StereoRenderer stereoRenderer) {
    renderer = stereoRenderer;
    setEGLContextClientVersion(2);
    super.setRenderer(new Renderer() {
      @Override
      public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderer.onSurfaceCreated(config);
      }

      @Override
      public void onSurfaceChanged(GL10 gl, int width, int height) {
        renderer.onSurfaceChanged(width / 2, height);
      }

      @Override
      public void onDrawFrame(GL10 gl) {
        drawFrame(getWidth(), getHeight());
      }
    });
  }

  /** Renders one frame: the head, then each eye in its half of the surface. */
  void drawFrame(int width, int height) {
    renderer.onNewFrame(new HeadTransform());
    for (int type : new int[] {Eye.Type.LEFT, Eye.Type.RIGHT}) {
      Eye eye = new Eye(type, deviceParams.getLeftEyeMaxFov(), (float) width / 2 / height);
      GLES20.glViewport(type == Eye.Type.LEFT ? 0 : width / 2, 0, width / 2, height);
      renderer.onDrawEye(eye);
    }
    renderer.onFinishFrame(new Viewport(0, 0, width, height));
  }

  public CardboardDeviceParams getCardboardDeviceParams() {
    return deviceParams;
  }

  @Override
  protected void onDetachedFromWindow() {
    if (renderer != null) {
      renderer.onRendererShutdown();
    }
    super.onDetachedFromWindow();
  }
}
