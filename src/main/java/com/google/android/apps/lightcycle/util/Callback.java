package com.google.android.apps.lightcycle.util;

/** Called back with a result. */
public interface Callback<T> {

  void onCallback(T result);
}
