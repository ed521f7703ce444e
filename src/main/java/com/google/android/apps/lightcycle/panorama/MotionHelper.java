package com.google.android.apps.lightcycle.panorama;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Tracks the squared velocity of the sensor against a limit that depends on the
 * camera exposure time, and reports to native code when the sensor moves too fast.
 *
 * While a photo is being taken, a moving average of the squared velocity is watched
 * to detect whether the motion exceeded the allowed limit.
 */
public class MotionHelper {

  private static final String TAG = MotionHelper.class.getSimpleName();

  // Squared-velocity limit used when the exposure time is long.
  private static final float MIN_ALLOWED_VELOCITY_SQUARED = 0.005625f;  // squared

  // Squared-velocity limit used when the exposure time is short.
  private static final float MAX_ALLOWED_VELOCITY_SQUARED = 0.25f;  // squared

  // Squared-velocity limit used for medium or unknown exposure times.
  private static final float MED_ALLOWED_VELOCITY_SQUARED = 0.0625f;

  // Lower bound on the squared-velocity limit applied while a photo is being taken.
  private static final float MIN_MOTION_VELOCITY_SQUARED = 0.0225f;

  // Exposure times (in seconds) below this select the higher velocity limit.
  private static final float EXPOSURE_TIME_FAST = 0.01f;

  // Exposure times (in seconds) above this select the lower velocity limit.
  private static final float EXPOSURE_TIME_SLOW = 0.025f;

  // Member variable containing the latest observed velocity^2 of the sensor
  private float velocitySquared = 0f;

  // Latest reported exposure time; negative when unknown.
  private double exposure = -1f;
  // Current limit on the velocity^2 of the sensor, chosen from the exposure time.
  private float velocitySquaredLimit = MED_ALLOWED_VELOCITY_SQUARED;

  // Number of samples in the moving average window.
  private static final int NUM_MOVING_AVERAGE = 7;

  // Enable watching velocity (compute moving average)
  private boolean watchVelocity = false;

  // Set once the moving average exceeded the limit while watching velocity
  private boolean seenVelocityExceeded = false;

  // Used to maintain a moving average.
  // Protected by syncObject
  private MovingAverage movingAverageComputer = new MovingAverage(NUM_MOVING_AVERAGE);

  // Guards watchVelocity, seenVelocityExceeded and movingAverageComputer.
  private final Object syncObject = new Object();

  // Logic to compute a simple moving average over the last N samples
  private class MovingAverage {
    /**
     * Newest samples sit at the front and the oldest at the back. sumData is a running total, so
     * the average needs no rescan.
     */
    private Deque<Float> dataDeque;
    private final int sizeWindow;
    private float sumData;

    MovingAverage(int window) {
      dataDeque = new LinkedList<Float>();
      sizeWindow = window;
    }

    public void reset() {
      dataDeque.clear();
      sumData = 0.f;
    }

    public int getNumInAverage() {
      return dataDeque.size();
    }

    // add data to the moving average
    public void addData(float data) {
      dataDeque.addFirst(data);
      sumData += data;

      // if the adding of the element has caused the deque to grow larger
      // than the window size, remove the oldest element.
      if (dataDeque.size() > sizeWindow) {
        // At most sizeWindow samples are kept: with a window of 7, the eighth sample evicts the
        // first.
        float oldest = dataDeque.removeLast();
        sumData -= oldest;
      }
    }

   public float getAverage() {
      // On an empty window this is 0/0, giving NaN, and any comparison with NaN is false.
      return sumData / dataDeque.size();
    }
  }

  public void onSensorVelocityUpdate(float velocitySquared) {
    this.velocitySquared = velocitySquared;
    update();
  }

  public void onExposureUpdate(double value) {
    this.exposure = value;
    update();
  }

  /**
   * Resets latched state (such as the last known exposure)
   */
  public void reset() {
    // This also stops the watcher, but the last velocity sample is kept.
    velocitySquaredLimit = MED_ALLOWED_VELOCITY_SQUARED;
    exposure = -1f;
    stopAndClearVelocityWatcher();
  }

  /**
   * Begin watching for velocity exceeding expected conditions
   */
  public void startAndClearVelocityWatcher() {
    synchronized (syncObject) {
      seenVelocityExceeded = false;
      watchVelocity = true;
      movingAverageComputer.reset();
    }
  }

  /**
   * Stop watching velocity exceeded
   */
  public void stopAndClearVelocityWatcher() {
    synchronized (syncObject) {
      seenVelocityExceeded = false;
      watchVelocity = false;
    }
  }

  /**
   * @return TRUE if the moving average of the velocity exceeded the allowed threshold
   * while velocity was being watched.
   */
  public boolean seenVelocityExceeded() {
    // Until seven samples arrive the latch cannot be set, so the partial average is compared
    // directly. With no samples this reports false.
    synchronized (syncObject) {
      if (movingAverageComputer.getNumInAverage() < NUM_MOVING_AVERAGE) {
        // The window is not full yet, so check the average of the samples collected so far.
        float average = movingAverageComputer.getAverage();
        return average > getMotionWhilePhotoTakingLimit();
      } else {
        return seenVelocityExceeded;
      }
    }
  }

  // Return the maximum of the current limit and the minimum motion limit
  private float getMotionWhilePhotoTakingLimit() {
    // For example, a slow exposure gives 0.005625, which is raised here to 0.0225, while a fast
    // exposure keeps 0.25.
    return Math.max(velocitySquaredLimit, MIN_MOTION_VELOCITY_SQUARED);
  }

  private void update() {
    // First, select an appropriate threshold based on the exposure time that
    // was reported by the camera.
    velocitySquaredLimit = MED_ALLOWED_VELOCITY_SQUARED;
    // Zero or negative exposure, including the -1 used when unknown, keeps the medium limit of
    // 0.0625. For example, 0.005 s gives 0.25, 0.03 s gives 0.005625, and exactly 0.01 or 0.025
    // stays medium.
    if (exposure > 0) {
      if (exposure > EXPOSURE_TIME_SLOW) {
        velocitySquaredLimit = MIN_ALLOWED_VELOCITY_SQUARED;
      } else {
        if (exposure < EXPOSURE_TIME_FAST) {
          velocitySquaredLimit = MAX_ALLOWED_VELOCITY_SQUARED;
        }
      }
    }

    // The sample is compared with the raw limit, not the photo-taking floor, and the result is
    // reported on every sensor or exposure update.
    boolean sensorMovementTooFast = velocitySquared > velocitySquaredLimit;

    // Report the flag to native code
    LightCycleNative.SetSensorMovementTooFast(sensorMovementTooFast);

    synchronized (syncObject) {
      // Once the flag is latched, sampling stops until startAndClearVelocityWatcher clears both
      // the flag and the window.
      if (watchVelocity && !seenVelocityExceeded) {
        movingAverageComputer.addData(velocitySquared);
        // Latch once the average over a full window exceeds the limit.
        if (movingAverageComputer.getNumInAverage() >= NUM_MOVING_AVERAGE
                && movingAverageComputer.getAverage() > getMotionWhilePhotoTakingLimit()) {
          seenVelocityExceeded = true;
        }
      }
    }
  }
}
