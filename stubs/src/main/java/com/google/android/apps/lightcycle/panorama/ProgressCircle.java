// Stand-in for the capture engine's progress circle, a GL indicator that can't be had here: it
// keeps its state and draws nothing.
package com.google.android.apps.lightcycle.panorama;

import android.graphics.PointF;

import com.google.android.apps.lightcycle.sensor.DeviceOrientationDetector;

/** A circle that fills as a countdown runs. */
public class ProgressCircle {

  private float radius;
  private PointF center;
  private float progress;

  public ProgressCircle(float radius, PointF center, float[] color,
      DeviceOrientationDetector orientationDetector) {
    this.radius = radius;
    this.center = center;
  }

  public void updateProgress(float progress) {
    this.progress = progress;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public void setCircleCenter(PointF center) {
    this.center = center;
  }

  public void draw(float[] transform) {}
}
