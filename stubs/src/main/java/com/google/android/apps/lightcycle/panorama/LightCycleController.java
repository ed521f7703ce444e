// Stand-in for the panorama capture engine's controller, which can't be had here: it holds the
// engine's parts and takes no touches.
package com.google.android.apps.lightcycle.panorama;

import android.app.Activity;
import android.view.MotionEvent;

import com.google.android.apps.lightcycle.camera.CameraPreview;
import com.google.android.apps.lightcycle.sensor.SensorReader;
import com.google.android.apps.lightcycle.storage.LocalSessionStorage;

/** Drives a capture session. */
public class LightCycleController {

  public LightCycleController(Activity activity, CameraPreview cameraPreview,
      SensorReader sensorReader, LocalSessionStorage localSessionStorage,
      IncrementalAligner incrementalAligner, LightCycleRenderer renderer, LightCycleView view) {}

  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }
}
