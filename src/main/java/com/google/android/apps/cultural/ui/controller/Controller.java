package com.google.android.apps.cultural.ui.controller;

/**
 * Holds a screen's state and logic apart from its views. The views bind as the controller's
 * {@link UI} while they are shown, and unbind when they go.
 *
 * @param <C> the controller
 * @param <U> the UI that it drives
 */
public interface Controller<C extends Controller<C, U>, U extends Controller.UI<C>> {

  /** The views that a controller drives. */
  interface UI<C> {}

  void bindUI(U ui);

  void unbindUI();
}
