package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.android.apps.cultural.R;

/** Applies a view's text appearance attribute to the paint that draws its text. */
final class TextApperanceHelper {

  private static final int[] APPEARANCE_ATTRS = {
      android.R.attr.textSize, android.R.attr.textColor};

  /** Sets the size and color of the view's textCounterAppearance style on the paint. */
  static void setUpTextPain(Paint paint, Context context, AttributeSet attrs, int defStyle) {
    paint.setAntiAlias(true);
    TypedArray viewAttrs =
        context.obtainStyledAttributes(attrs, R.styleable.ColumnProgressView, defStyle, 0);
    int appearance =
        viewAttrs.getResourceId(R.styleable.ColumnProgressView_textCounterAppearance, 0);
    viewAttrs.recycle();
    if (appearance == 0) {
      return;
    }
    TypedArray style = context.obtainStyledAttributes(appearance, APPEARANCE_ATTRS);
    paint.setTextSize(style.getDimension(0, paint.getTextSize()));
    paint.setColor(style.getColor(1, paint.getColor()));
    style.recycle();
  }

  private TextApperanceHelper() {}
}
