package com.google.android.apps.cultural.cardboard;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Draws the frames with one of its renderers, the active one, which can be switched. Surface
 * changes reach all of them, so that each is ready when it becomes active.
 */
public class DelegatingStereoRenderer implements CardboardView.StereoRenderer {

  private final List<CardboardView.StereoRenderer> renderers;
  private volatile CardboardView.StereoRenderer activeRenderer;

  /** The first renderer is active at first. */
  public DelegatingStereoRenderer(List<CardboardView.StereoRenderer> renderers) {
    Preconditions.checkArgument(!renderers.isEmpty());
    this.renderers = ImmutableList.copyOf(renderers);
    this.activeRenderer = renderers.get(0);
  }

  /** Makes one of the renderers given at construction the active one. */
  public void setActiveRenderer(CardboardView.StereoRenderer renderer) {
    Preconditions.checkArgument(renderers.contains(renderer), "Unknown renderer");
    activeRenderer = renderer;
  }

  public CardboardView.StereoRenderer getActiveRenderer() {
    return activeRenderer;
  }

  @Override
  public void onNewFrame(HeadTransform headTransform) {
    activeRenderer.onNewFrame(headTransform);
  }

  @Override
  public void onDrawEye(Eye eye) {
    activeRenderer.onDrawEye(eye);
  }

  @Override
  public void onFinishFrame(Viewport viewport) {
    activeRenderer.onFinishFrame(viewport);
  }

  @Override
  public void onSurfaceChanged(int width, int height) {
    for (CardboardView.StereoRenderer renderer : renderers) {
      renderer.onSurfaceChanged(width, height);
    }
  }

  @Override
  public void onSurfaceCreated(EGLConfig config) {
    for (CardboardView.StereoRenderer renderer : renderers) {
      renderer.onSurfaceCreated(config);
    }
  }

  @Override
  public void onRendererShutdown() {
    for (CardboardView.StereoRenderer renderer : renderers) {
      renderer.onRendererShutdown();
    }
  }
}
