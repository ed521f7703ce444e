package com.google.android.apps.cultural.network;

/** Collects the timings of the network exchanges, when latency reporting is on. */
public interface LatencyTracker {}
