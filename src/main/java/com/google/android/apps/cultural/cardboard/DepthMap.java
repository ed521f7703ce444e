package com.google.android.apps.cultural.cardboard;

/** The depth of each direction of a panorama, when the panorama has one. */
public class DepthMap {}
