// Stand-in for the panorama capture engine's session storage, which can't be had here.
package com.google.android.apps.lightcycle.storage;

/** Where a capture session keeps its photos. */
public class LocalSessionStorage {
}
