package com.google.vrtoolkit.cardboard;

/** Renders a Cardboard view's frames on the test's thread, as its GL thread would on a phone. */
public final class CardboardFrames {

  private CardboardFrames() {}

  /** Creates the view's surface at its size and renders the frames. */
  public static void render(CardboardView view, int frames) {
    view.renderer.onSurfaceCreated(null);
    view.renderer.onSurfaceChanged(view.getWidth() / 2, view.getHeight());
    for (int i = 0; i < frames; i++) {
      view.drawFrame(view.getWidth(), view.getHeight());
    }
  }
}
