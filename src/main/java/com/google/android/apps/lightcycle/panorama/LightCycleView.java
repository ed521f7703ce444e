package com.google.android.apps.lightcycle.panorama;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.google.android.apps.lightcycle.camera.CameraPreview;
import com.google.android.apps.lightcycle.sensor.SensorReader;
import com.google.android.apps.lightcycle.storage.LocalSessionStorage;

/**
 * Handles user interaction and renders a LightCycle view into provided GL surface.
 */
public class LightCycleView extends GLSurfaceView {
  /**
   * TAG is kept even though nothing in this class reads it.
   */
  @SuppressWarnings("unused")
  private static final String TAG = LightCycleView.class.getSimpleName();

  private LightCycleController mController;

  // Used to report progress to other UI components
  public static interface ProgressCallback {
    void progress(int messageId);
  }

  /**
   * @param context Activity context.
   * @param cameraPreview Streaming camera preview.
   * @param sensorReader Sensor reader.
   * @param localSessionStorage Local session storage.
   * @param incrementalAligner Incremental aligner.
   * @param renderer Renderer for the GL surface.
   */
  public LightCycleView(Activity context,
                        CameraPreview cameraPreview,
                        SensorReader sensorReader,
                        LocalSessionStorage localSessionStorage,
                        IncrementalAligner incrementalAligner,
                        LightCycleRenderer renderer) {
    super(context);

    // GLSurfaceView requires the client version to be set before setRenderer; calling it
    // afterwards throws.
    setEGLContextClientVersion(2);
    setRenderer(renderer);
    // This must follow setRenderer. Frames are drawn only on requestRender or surface changes, not
    // continuously.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    // The controller gets this view and the same renderer, so it can drive redraws and receive
    // forwarded input.
    mController = new LightCycleController(context,
                                           cameraPreview,
                                           sensorReader,
                                           localSessionStorage,
                                           incrementalAligner,
                                           renderer,
                                           this);
  }

  public LightCycleController getController() {
    return mController;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every touch event goes to the controller, and its return value decides whether later events
    // of the gesture arrive here.
    return mController.onTouchEvent(event);
  }
}
