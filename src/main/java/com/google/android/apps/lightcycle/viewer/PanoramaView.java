/*
 * Renders a panorama as a textured partial sphere seen from its center with OpenGL ES 2, redrawing
 * only on request. The renderer runs on the GL thread: it builds the shader and sphere once the
 * surface exists, then each frame derives a projection from field of view and aspect, and a view
 * from pitch and yaw. Touch drags and the setters change those three values from the UI thread,
 * which is why they are volatile, and each change asks for a redraw.
 */
package com.google.android.apps.lightcycle.viewer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.apps.lightcycle.Constants;
import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.android.apps.lightcycle.opengl.PartialSphere;
import com.google.android.apps.lightcycle.opengl.TextureLoaderManager;
import com.google.android.apps.lightcycle.shaders.TransparencyShader;
import com.google.android.apps.lightcycle.util.Callback;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a panorama from its center. Dragging turns the view; the yaw, pitch and field of view can
 * also be set. Tiles load as the view asks for them.
 */
public class PanoramaView extends GLSurfaceView {

  private static final String TAG = "PanoramaView";
  /**
   * The far plane sits at twice this radius, so the whole sphere around the camera stays inside
   * the view volume.
   */
  private static final float SPHERE_RADIUS = 10f;
  private static final float MAX_PITCH_DEGREES = 90f;

  private final PanoramaImage image;
  private final TextureLoaderManager textureLoader;
  private volatile float yawDegrees;
  private volatile float pitchDegrees;
  private volatile float fovDegrees = 90f;
  private boolean compassModeEnabled;
  private boolean autoSpinTapEnabled;
  private float lastTouchX;
  private float lastTouchY;

  public PanoramaView(Context context, PanoramaImage image, boolean compassModeEnabled) {
    super(context);
    this.image = image;
    this.compassModeEnabled = compassModeEnabled;
    textureLoader = new TextureLoaderManager(image.getTileProvider());
    // With RENDERMODE_WHEN_DIRTY nothing redraws on its own, so the loader asks for a frame
    // through this callback.
    textureLoader.setTriggerRenderCallback(new Callback<Void>() {
      @Override
      public void onCallback(Void ignore) {
        requestRender();
      }
    });
    setEGLContextClientVersion(2);
    setRenderer(new PanoramaRenderer());
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  private class PanoramaRenderer implements Renderer {
    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] viewProjection = new float[16];
    private PartialSphere sphere;
    private TransparencyShader shader;
    private float aspect = 1f;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      GLES20.glClearColor(Constants.BACKGROUND_BLACK[0], Constants.BACKGROUND_BLACK[1],
          Constants.BACKGROUND_BLACK[2], Constants.BACKGROUND_BLACK[3]);
      try {
        shader = new TransparencyShader();
      } catch (OpenGLException e) {
        Log.e(TAG, "Shader failed", e);
        // Leaves sphere null, so onDrawFrame only clears the screen from then on.
        return;
      }
      int[] maxSize = new int[1];
      GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
      // Tiles are sized to the GPU's limit, and the image re-measures its angles before the sphere
      // reads them.
      if (maxSize[0] > 0) {
        image.setMaximumTextureSize(maxSize[0]);
      }
      sphere = new PartialSphere(SPHERE_RADIUS, textureLoader);
      sphere.setImage(image, textureLoader);
      sphere.setShader(shader);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      aspect = height == 0 ? 1f : (float) width / height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      if (sphere == null) {
        return;
      }
      // The field of view set is horizontal. With aspect 0.5 and fov 90, tan 45° = 1, divided by
      // 0.5 gives 2, and 2·atan 2 ≈ 126.9° vertically; with aspect 2 the shortcut gives 45°.
      float fovY = aspect >= 1f ? fovDegrees / aspect
          : (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(fovDegrees / 2)) / aspect));
      Matrix.perspectiveM(projection, 0, fovY, aspect, 0.1f,
          SPHERE_RADIUS * 2);
      Matrix.setIdentityM(view, 0);
      // In this product yaw turns the vertices about the vertical axis first, and pitch then tilts
      // them.
      Matrix.rotateM(view, 0, -pitchDegrees, 1, 0, 0);
      Matrix.rotateM(view, 0, yawDegrees, 0, 1, 0);
      Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
      shader.bind();
      shader.setAlpha(1f);
      try {
        sphere.draw(viewProjection);
      } catch (OpenGLException e) {
        Log.e(TAG, "Draw failed", e);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
      case MotionEvent.ACTION_MOVE:
        // A drag across the full width turns the view by one field of view, e.g. fov 90 over 1080
        // pixels gives 1/12 degree per pixel. The max guards a zero width.
        float degreesPerPixel = fovDegrees / Math.max(1, getWidth());
        setYawDegrees(yawDegrees - (event.getX() - lastTouchX) * degreesPerPixel);
        setPitchDegrees(pitchDegrees + (event.getY() - lastTouchY) * degreesPerPixel);
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        requestRender();
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  /** The heading, in [0, 360). */
  public void setYawDegrees(float yaw) {
    // Java's % keeps the dividend's sign, hence the second add and modulo: -30 becomes 330 and 725
    // becomes 5.
    yawDegrees = ((yaw % 360) + 360) % 360;
    requestRender();
  }

  public float getYawDegrees() {
    return yawDegrees;
  }

  /** Up is positive, within [-90, 90]. */
  public void setPitchDegrees(float pitch) {
    // Clamped so the view reaches straight up or down but never turns past it.
    pitchDegrees = Math.max(-MAX_PITCH_DEGREES, Math.min(MAX_PITCH_DEGREES, pitch));
    requestRender();
  }

  public float getPitchDegrees() {
    return pitchDegrees;
  }

  /** The horizontal field of view. */
  public void setFovDegrees(int fov) {
    fovDegrees = fov;
    requestRender();
  }

  /** Compass mode would follow the device's heading; this view is turned by touch only. */
  public void setCompassModeEnabled(boolean enabled) {
    compassModeEnabled = enabled;
  }

  public void setAutoSpinTapEnabled(boolean enabled) {
    autoSpinTapEnabled = enabled;
  }

  /** Frees the textures; the view is not used after this. */
  public void onDestroy() {
    // The reset runs on the render thread through queueEvent, the thread that owns the GL context.
    queueEvent(new Runnable() {
      @Override
      public void run() {
        textureLoader.reset();
      }
    });
  }
}
