package com.google.android.apps.cultural.util;

import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Helper class for Android views.
 */
public class Views {

  /**
   * Set the enclosed links in {@code textView} clickable.
   */
  public static void linkify(TextView textView) {
    Preconditions.checkNotNull(textView);
    // Only set the movement method if it isn't already a LinkMovementMethod
    MovementMethod movementMethod = textView.getMovementMethod();

    // Nothing changes when the view's links are not clickable, or when it already has a
    // LinkMovementMethod.
    if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
        && textView.getLinksClickable()) {
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  public static int booleanToVisibility(boolean condition) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    return condition ? View.VISIBLE : View.GONE;
  }

  public static int stringToVisibility(@Nullable String text) {
    // null and "" hide the view, but whitespace-only text still shows it.
    return booleanToVisibility(!Strings.isNullOrEmpty(text));
  }

  /**
   * Set text and visibility of a TextView.
   */
  public static void setTextAndVisibility(TextView textView, String text) {
    Preconditions.checkNotNull(textView);
    // The text is set even when empty, so old text does not remain in the hidden view.
    textView.setText(text);
    textView.setVisibility(stringToVisibility(text));
  }
}
