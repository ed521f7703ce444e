/*
 * Interpolates every numeric field of a MicroscopeZoom linearly, so an ObjectAnimator can animate
 * whole zoom states. Each call returns a new object and leaves both endpoints untouched.
 */
package com.google.android.apps.cultural.ui;

import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.os.Build;

import com.google.protos.micro.cultural;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MicroscopeZoomEvaluator implements TypeEvaluator<cultural.MicroscopeZoom> {
  @Override
  public cultural.MicroscopeZoom evaluate(float fraction, cultural.MicroscopeZoom startValue,
      cultural.MicroscopeZoom endValue) {
    cultural.MicroscopeZoom fractionValue = new cultural.MicroscopeZoom();
    fractionValue.setSizeHeight(
        eval(fraction, startValue.getSizeHeight(), endValue.getSizeHeight()));
    fractionValue.setSizeWidth(eval(fraction, startValue.getSizeWidth(), endValue.getSizeWidth()));
    fractionValue.setXPosition(
        eval(fraction, startValue.getXPosition(), endValue.getXPosition()));
    fractionValue.setYPosition(
        eval(fraction, startValue.getYPosition(), endValue.getYPosition()));
    fractionValue.setZoom(eval(fraction, startValue.getZoom(), endValue.getZoom()));
    return fractionValue;
  }

  private float eval(float fraction, float startValue, float endValue) {
    // Linear interpolation: fraction 0.25 between 100 and 200 gives 100 + 0.25 * 100 = 125.
    return startValue + fraction * (endValue - startValue);
  }
}
