/*
 * FrameLayout that measures its children at an exact size whose width-to-height proportion equals
 * a configured ratio, while honoring optional minimum width and height. The ratio comes from the
 * custom ratio attribute and must be positive. The minimums come from the framework minWidth and
 * minHeight attributes.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.apps.cultural.R;
import com.google.common.base.Preconditions;

/**
 * A layout with a fixed ratio, and a minimal width or height.
 */
public class FixRatioLayout extends FrameLayout {

  /** Special flag for representing the absence of min width or min height. */
  private static final int NO_MIN = -1;

  /**
   * Width divided by height; always positive once construction succeeds.
   */
  private final float ratio;
  private final int minWidth;
  private final int minHeight;

  public FixRatioLayout(Context context) {
    this(context, null);
  }

  public FixRatioLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FixRatioLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FixRatioLayout,
        defStyle, 0);
    try {
      ratio = a.getFloat(R.styleable.FixRatioLayout_ratio, 0);
      // A missing ratio attribute defaults to 0 and fails here with IllegalStateException.
      Preconditions.checkState(ratio > 0);
    } finally {
      a.recycle();
    }
    // Indexes 0 and 1 below follow the order of this attribute array.
    a = context.getTheme().obtainStyledAttributes(attrs, new int[] {
        android.R.attr.minWidth,
        android.R.attr.minHeight
    }, 0, 0);
    try {
      // Absent minimums become NO_MIN (-1); sizes are never negative, so the comparisons in
      // onMeasure then have no effect.
      this.minWidth = a.getDimensionPixelSize(0, NO_MIN);
      this.minHeight = a.getDimensionPixelSize(1, NO_MIN);
    } finally {
      a.recycle();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes the offered width whatever the spec mode, raised to minWidth. Example: ratio 2,
    // offered width 300, minHeight 200 gives height 150, below 200, so height becomes 200 and
    // width becomes 400, wider than offered.
    int width = Math.max(MeasureSpec.getSize(widthMeasureSpec), minWidth);
    int height = (int) (width / ratio);
    if (height < minHeight) {
      height = minHeight;
      width = (int)(height * ratio);
    }
    // Both specs are EXACTLY, so the children are measured at the computed box.
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
