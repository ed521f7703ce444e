package com.google.android.apps.lightcycle.sensor;

/**
 * The way the device is held, which the capture view's indicators follow. The capture view only
 * hands it on to them.
 */
public class DeviceOrientationDetector {
}
