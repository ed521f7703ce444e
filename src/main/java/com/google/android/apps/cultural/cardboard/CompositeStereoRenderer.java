/*
 * Passes each Cardboard stereo renderer callback on to a fixed, non-empty list of renderers,
 * calling them in list order with the same argument. The list is set once at construction, so
 * every renderer receives each lifecycle and per-frame call the view makes.
 */
package com.google.android.apps.cultural.cardboard;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.CardboardView.StereoRenderer;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Class which allows multiple {@link CardboardView.StereoRenderer}s to be added to a
 * {@link CardboardView}.
 */
public class CompositeStereoRenderer implements StereoRenderer {

  private final ImmutableList<StereoRenderer> renderers;

  public CompositeStereoRenderer(ImmutableList<StereoRenderer> renderers) {
    // An empty list throws IllegalArgumentException, so each callback always reaches at least one
    // renderer.
    Preconditions.checkArgument(!renderers.isEmpty(), "Renderer list cannot be empty");
    this.renderers = renderers;
  }

  @Override
  public void onDrawEye(Eye eye) {
    // Renderers draw in list order, so a later renderer's output, including any buffer clear it
    // issues, lands after the earlier ones for the same eye.
    for (StereoRenderer renderer : renderers) {
      renderer.onDrawEye(eye);
    }
  }

  @Override
  public void onFinishFrame(Viewport viewport) {
    for (StereoRenderer renderer : renderers) {
      renderer.onFinishFrame(viewport);
    }
  }

  @Override
  public void onNewFrame(HeadTransform headTransform) {
    for (StereoRenderer renderer : renderers) {
      renderer.onNewFrame(headTransform);
    }
  }

  @Override
  public void onRendererShutdown() {
    for (StereoRenderer renderer : renderers) {
      renderer.onRendererShutdown();
    }
  }

  @Override
  public void onSurfaceChanged(int width, int height) {
    for (StereoRenderer renderer : renderers) {
      renderer.onSurfaceChanged(width, height);
    }
  }

  @Override
  public void onSurfaceCreated(EGLConfig eglConfig) {
    for (StereoRenderer renderer : renderers) {
      renderer.onSurfaceCreated(eglConfig);
    }
  }
}
