// Stand-in for the panorama capture engine's native aligner, which can't be had here.
package com.google.android.apps.lightcycle.panorama;

/** Aligns the photos of a capture as they are taken. */
public class IncrementalAligner {
}
