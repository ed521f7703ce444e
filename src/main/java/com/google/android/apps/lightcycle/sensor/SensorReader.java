package com.google.android.apps.lightcycle.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

/**
 * Reads the device's gyroscope and rotation sensors for the capture view: integrates the
 * gyroscope's rates, less their calibrated bias, and keeps the device's orientation in degrees.
 */
public class SensorReader implements SensorEventListener {

  private static final float NANOS_PER_SECOND = 1e9f;

  private final float[] gyroBias = new float[3];
  private final float[] integratedGyro = new float[3];
  private final float[] orientationDegrees = new float[3];
  private final float[] rotationMatrix = new float[9];
  private int numGyroSamples;
  private long lastGyroTimestampNanos;
  private SensorManager sensorManager;

  /** Starts listening to the device's sensors. */
  public void start(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR}) {
      Sensor sensor = sensorManager.getDefaultSensor(type);
      if (sensor != null) {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
      }
    }
  }

  /** Stops listening to the device's sensors; start may be called again to resume. */
  public void stop() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
      sensorManager = null;
    }
    synchronized (this) {
      lastGyroTimestampNanos = 0;
    }
  }

  @Override
  public synchronized void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
      if (lastGyroTimestampNanos != 0) {
        float seconds = (event.timestamp - lastGyroTimestampNanos) / NANOS_PER_SECOND;
        for (int i = 0; i < 3; i++) {
          integratedGyro[i] += (event.values[i] - gyroBias[i]) * seconds;
        }
        numGyroSamples++;
      }
      lastGyroTimestampNanos = event.timestamp;
    } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
      SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
      SensorManager.getOrientation(rotationMatrix, orientationDegrees);
      for (int i = 0; i < 3; i++) {
        orientationDegrees[i] = (float) Math.toDegrees(orientationDegrees[i]);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /** Azimuth, pitch and roll of the device. */
  public synchronized float[] getImuOrientationDegrees() {
    return orientationDegrees.clone();
  }

  public synchronized int getNumGyroSamples() {
    return numGyroSamples;
  }

  /** The rotation integrated since the last call, in radians about each axis. */
  public synchronized float[] getAndResetGyroData() {
    float[] data = integratedGyro.clone();
    Arrays.fill(integratedGyro, 0f);
    numGyroSamples = 0;
    return data;
  }

  public synchronized void resetGyroBias() {
    Arrays.fill(gyroBias, 0f);
  }

  /** The rates, in radians a second, that the gyroscope reads at rest. */
  public synchronized void setGyroBias(float[] bias) {
    System.arraycopy(bias, 0, gyroBias, 0, 3);
  }
}
