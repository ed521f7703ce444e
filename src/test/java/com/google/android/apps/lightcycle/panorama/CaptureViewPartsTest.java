/*
 * Exercises the panorama capture view's parts on their own: the gyro calibration helper fed steady
 * gyroscope events from a shadow sensor, the motion helper's velocity watcher, and a button's hit
 * test and click event. rest produces the sensor events, advancing the shadow clock 10 ms per
 * event so that timestamps and elapsed time move together.
 */
package com.google.android.apps.lightcycle.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.apps.cultural.R;
import com.google.android.apps.lightcycle.sensor.DeviceOrientationDetector;
import com.google.android.apps.lightcycle.sensor.SensorReader;
import com.google.android.apps.lightcycle.shaders.TransparencyShader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The panorama capture view's own parts, fed the device's sensor events. */
@RunWith(RobolectricTestRunner.class)
public class CaptureViewPartsTest {

  /**
   * Small, constant, nonzero rates, the steady offset that calibration should learn.
   */
  private static final float[] RESTING_RATES = {0.02f, -0.01f, 0.005f};

  @Test
  public void gyroCalibrationSettlesOnSteadyReadings() {
    Context context = RuntimeEnvironment.getApplication();
    SensorManager sensors = context.getSystemService(SensorManager.class);
    Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    shadowOf(sensors).addSensor(gyroscope);
    SensorReader reader = new SensorReader();
    reader.start(context);
    GyroCalibrationHelper calibration = new GyroCalibrationHelper(new DeviceOrientationDetector());
    calibration.init(reader, 480, 800);
    float[] identity = new float[16];
    Matrix.setIdentityM(identity, 0);

    // The countdown starts, 900 ms of steady readings pass, and then one update call lets the
    // helper see the elapsed time and finish.
    calibration.startCountdown();
    rest(sensors, gyroscope, 900);
    calibration.updateTimerAndDraw(identity, identity);
    assertTrue(calibration.finished());

    // Once calibrated, the same readings come out as zero rotation, which shows the learned offset
    // is subtracted.
    rest(sensors, gyroscope, 1000);
    for (float rotation : reader.getAndResetGyroData()) {
      assertEquals(0f, rotation, 1e-3f);
    }
  }

  @Test
  public void motionHelperReportsATurn() {
    MotionHelper motion = new MotionHelper();
    // Twenty updates at 0 keep the watcher below its threshold; twenty at 100 exceed it.
    motion.startAndClearVelocityWatcher();
    for (int i = 0; i < 20; i++) {
      motion.onSensorVelocityUpdate(0f);
    }
    assertFalse(motion.seenVelocityExceeded());

    for (int i = 0; i < 20; i++) {
      motion.onSensorVelocityUpdate(100f);
    }
    assertTrue(motion.seenVelocityExceeded());
  }

  @Test
  public void buttonDrawsAndTakesATouch() throws Exception {
    Button button = new Button(RuntimeEnvironment.getApplication(), R.drawable.ic_launcher,
        new PointF(0.5f, 0.25f), new TransparencyShader(), 480, 800);
    List<Integer> clicks = new ArrayList<>();
    button.subscribe((type, value, text) -> clicks.add(type));
    float[] identity = new float[16];
    Matrix.setIdentityM(identity, 0);
    button.draw(identity);

    assertFalse(button.handleEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 200, 0)));
    assertTrue(button.handleEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 600, 0)));
    // Once disabled, the same touch is refused and fires nothing, so exactly one CLICK is
    // recorded.
    button.setEnabled(false);
    assertFalse(button.handleEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 600, 0)));
    assertEquals(List.of(Button.CLICK), clicks);
  }

  /** The device rests for the time, its gyroscope reading the same rates every 10 ms. */
  private static void rest(SensorManager sensors, Sensor gyroscope, int millis) {
    for (int elapsed = 0; elapsed < millis; elapsed += 10) {
      // The clock moves before each event so the timestamp rises by 10 ms per event; the values
      // are cloned so each event gets its own array.
      ShadowSystemClock.advanceBy(Duration.ofMillis(10));
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(gyroscope).setValues(RESTING_RATES.clone())
          .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
  }
}
