/*
 * Runs a timed gyroscope bias calibration and draws its progress. startCountdown clears the sensor
 * reader's bias and accumulated gyro data and starts the native calibration. On each frame
 * updateTimerAndDraw advances a progress circle placed where the view axis projects on screen.
 * Once the fixed time has passed, the integrated gyro data goes to native code, and the bias it
 * returns is set on the sensor reader. init must run before startCountdown, which reads the sensor
 * reader that init stores.
 */
package com.google.android.apps.lightcycle.panorama;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.lightcycle.sensor.DeviceOrientationDetector;
import com.google.android.apps.lightcycle.sensor.SensorReader;

public class GyroCalibrationHelper {

  private static final String TAG = GyroCalibrationHelper.class.getSimpleName();
  /**
   * Length of the countdown; progress is elapsed time divided by this value.
   */
  private static final long CALIBRATION_TIME_MILLISECS = 800L;

  private ProgressCircle mProgressCircle;

  private int mHalfSurfaceHeight;
  private int mHalfSurfaceWidth;
  private long mStartTime;
  private boolean mRunning = false;
  private boolean mFinished = false;

  private static final float DEFAULT_RADIUS = 0.125f;

  private static final float[] DEFAULT_COLOR = {1.0f, 1.0f, 1.0f, 1.0f};

  private SensorReader mSensorReader;

  GyroCalibrationHelper(DeviceOrientationDetector switcher) {
    // Init with some default values. This circle will be moved and re-configured before
    // drawn.
    PointF defaultCenter = new PointF(0.0f, 0.0f);
    mProgressCircle = new ProgressCircle(DEFAULT_RADIUS, defaultCenter, DEFAULT_COLOR, switcher);
    mProgressCircle.updateProgress(0.0f);
  }

  public void init(SensorReader sensorReader, int surfaceWidth, int surfaceHeight) {
    mSensorReader = sensorReader;
    // Half sizes let clip-space coordinates in -1..1 map straight to pixels.
    mHalfSurfaceWidth = surfaceWidth / 2;
    mHalfSurfaceHeight = surfaceHeight / 2;
  }

  public void reset() {
    mRunning = false;
    mFinished = false;
    mProgressCircle.updateProgress(0.0f);
  }

  public void setRadius(float radius) {
    mProgressCircle.setRadius(radius);
  }

  public void startCountdown() {
    Log.i(TAG, "Calibration started...");
    mSensorReader.resetGyroBias();
    // Discards gyro data gathered before the countdown so the integration covers only the
    // calibration window.
    mSensorReader.getAndResetGyroData();
    mStartTime = SystemClock.uptimeMillis();
    LightCycleNative.StartGyroCalibration(mSensorReader.getImuOrientationDegrees());
    mRunning = true;
    mFinished = false;
    mProgressCircle.updateProgress(0.0f);
  }

  public boolean finished() {
    return mFinished;
  }

  public boolean running() {
    return mRunning;
  }

  public void updateTimerAndDraw(float[] globalTransform, float[] orthogonalTransform) {
    if (mRunning && !mFinished) {
      int timeElapsedMillisec = (int) (SystemClock.uptimeMillis() - mStartTime);
      // Completion is detected here during drawing, so the circle is not drawn on the final frame.
      if (timeElapsedMillisec >= CALIBRATION_TIME_MILLISECS) {
        handleCalibrationComplete(timeElapsedMillisec);
      } else {
        // For example, 400 ms elapsed gives progress 0.5.
        float progress = (float) timeElapsedMillisec / (float) CALIBRATION_TIME_MILLISECS;
        mProgressCircle.updateProgress(progress);
        // A point one unit along -Z, projected through the global transform to find where the
        // circle should sit on screen.
        float[] cameraOptical = {0.0f, 0.0f, -1.0f, 1.0f};
        float[] clipSpace = new float[4];
        Matrix.multiplyMV(clipSpace, 0, globalTransform, 0, cameraOptical, 0);
        normalizeHomogeneous(clipSpace);
        // Map clip space to pixels
        float xPos = clipSpace[0] * mHalfSurfaceWidth + mHalfSurfaceWidth;
        float yPos = clipSpace[1] * mHalfSurfaceHeight + mHalfSurfaceHeight;
        mProgressCircle.setCircleCenter(new PointF(xPos, yPos));
        mProgressCircle.draw(orthogonalTransform);
      }
    }
  }

  // If calibration was interrupted, the gyro bias will be reset and the gyro integration
  // will be disabled.
  public void interruptCalibration() {
    if (mRunning ) {
      Log.i(TAG, "Calibration interrupted...");
      int timeElapsedMillisec = (int) (SystemClock.uptimeMillis() - mStartTime);
      // Stopping after the full time still counts as a finished calibration, with the bias
      // applied.
      if (timeElapsedMillisec >= CALIBRATION_TIME_MILLISECS) {
        handleCalibrationComplete(timeElapsedMillisec);
      } else {
        // End integration.
        int numSamples = mSensorReader.getNumGyroSamples();
        float[] integratedValues = mSensorReader.getAndResetGyroData();
        // Short runs end the native calibration but leave the bias as startCountdown reset it,
        // then reset so a new countdown can start.
        LightCycleNative.EndGyroCalibration(integratedValues, numSamples, timeElapsedMillisec);
        reset();
      }
    }
  }

  private void handleCalibrationComplete(int timeElapsedMillisec) {
    // Retrieve the averaged bias from integration, assign it to sensor reader and reset
    // integrator to be ready for new pictures.
    int numSamples = mSensorReader.getNumGyroSamples();
    float[] integratedValues = mSensorReader.getAndResetGyroData();
    LightCycleNative.EndGyroCalibration(integratedValues, numSamples, timeElapsedMillisec);
    mRunning = false;
    mFinished = true;
    float[] bias = LightCycleNative.EndGyroCalibration(integratedValues, numSamples,
        timeElapsedMillisec);
    mSensorReader.setGyroBias(bias);
    Log.i(TAG, "Gyro Calibration done, bias : " + bias[0] + ", " + bias[1] + ", " + bias[2]);
  }

  private void normalizeHomogeneous(float[] vec4) {
    // Divides by w to go from homogeneous to clip coordinates; a w of zero would give infinities.
    vec4[0] /= vec4[3];
    vec4[1] /= vec4[3];
    vec4[2] /= vec4[3];
    vec4[3] = 1.0f;
  }
}
