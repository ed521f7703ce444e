// Stand-in for the panorama capture engine's camera preview, a device that can't be had here.
package com.google.android.apps.lightcycle.camera;

/** Streams the camera's preview to the capture engine. */
public class CameraPreview {
}
