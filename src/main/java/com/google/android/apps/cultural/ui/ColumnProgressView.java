/*
 * Draws a horizontal row of progress icons, one for each visible slot, using five drawables taken
 * from styled attributes. The geometry and the choice of icon come from a
 * ColumnProgressViewHelper. setMaxValue sets the column count and re-applies the current column.
 * setIconMap supplies the indices that are drawn as diamonds. onLayout hands the inner size and
 * the icon size to the helper. onDraw moves to each slot and draws the icon the helper picks for
 * it. setMaxValue must run before setCurrentValue, because the helper rejects a column that is not
 * below its count. setIconMap must run before drawing, because the choice of icon reads the set.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.util.ExtraPreconditions;

import java.util.List;
import java.util.Set;

/**
 * Custom view to display a horizontal list of icons.
 */
public class ColumnProgressView extends FrameLayout {
  private final ColumnProgressViewHelper helper = new ColumnProgressViewHelper();
  private final Drawable columnDiamondPastBitmap;
  private final Drawable columnDotPastBitmap;
  private final Drawable currentDiamondColumnBitmap;
  private final Drawable currentDotColumnBitmap;
  private final Drawable dotBitmap;
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * A copy of textPaint that differs only in its bold default typeface.
   */
  private final Paint boldTextPaint;

  public ColumnProgressView(Context context) {
    this(context, null);
  }

  public ColumnProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColumnProgressView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Text styling
    TextApperanceHelper.setUpTextPain(textPaint, context, attrs, defStyle);
    boldTextPaint = new Paint(textPaint);
    boldTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

    // Reads the ColumnProgressView attributes, falling back to defStyle. The finally block
    // recycles the array even if a drawable lookup throws.
    TypedArray attributeArray = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.ColumnProgressView, defStyle, 0);
    try {
      // Each image attribute must be set. A missing one gives resource id 0, and the resource
      // lookup fails for that id.
      columnDiamondPastBitmap = context.getResources().getDrawable(
          attributeArray.getResourceId(R.styleable.ColumnProgressView_columnPastDiamondImage, 0));
      // Bounds start at the origin, so drawing after translating the canvas puts the icon at the
      // slot's top-left corner.
      setDrawableBouds(columnDiamondPastBitmap);

      columnDotPastBitmap = context.getResources().getDrawable(
          attributeArray.getResourceId(R.styleable.ColumnProgressView_columnPastDotImage, 0));
      setDrawableBouds(columnDotPastBitmap);

      currentDiamondColumnBitmap = context.getResources().getDrawable(
          attributeArray.getResourceId(R.styleable.ColumnProgressView_currentColumnDiamondImage, 0));
      setDrawableBouds(currentDiamondColumnBitmap);

      currentDotColumnBitmap = context.getResources().getDrawable(
          attributeArray.getResourceId(R.styleable.ColumnProgressView_currentColumnDotImage, 0));
      setDrawableBouds(currentDotColumnBitmap);
      
      dotBitmap = context.getResources().getDrawable(
          attributeArray.getResourceId(R.styleable.ColumnProgressView_dotImage, 0));
      setDrawableBouds(dotBitmap);
      
      // The dimension is truncated to whole pixels. The helper adds it on both sides of every
      // slot.
      helper.setInternalPadding(
          (int) (attributeArray.getDimension(R.styleable.ColumnProgressView_internalPadding, 0)));
    } finally {
      attributeArray.recycle();
    }
  }

  public void setIconMap(Set<Integer> immersiveIndexSet) {
    // The helper keeps this reference rather than a copy, so later changes to the set affect how
    // icons are chosen.
    helper.setImmersiveIndexSet(immersiveIndexSet);
  }
  
  /**
   * Gives the drawable its minimum width and height as bounds.
   */
  private void setDrawableBouds(Drawable drawable) {
	  drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
  }

  /**
   * Set the current column
   */
  public void setCurrentValue(int currentColumn) {
    // Must run on the main thread. requestLayout leads to onLayout, where the helper recomputes
    // positions and the visible window.
    ExtraPreconditions.checkMainThread();
    helper.setCurrentValue(currentColumn);
    requestLayout();
  }

  /**
   * Set the max value
   */
  public void setMaxValue(int maxColumn) {
    // The count must be positive and larger than the current column, or the helper's precondition
    // throws. For example, with current column 3 and a new count of 10, column 3 is applied again.
    // If no column is set yet, column 0 becomes current.
    helper.setCount(maxColumn);
    if (helper.getCurrentColumn() != ColumnProgressViewHelper.UNDEFINED_COLUMN) {
      setCurrentValue(helper.getCurrentColumn());
    } else {
      setCurrentValue(0);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A new size changes how many slots fit, so the slots are laid out again.
    requestLayout();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Passes the content area, meaning the size minus padding. The current-dot drawable's minimum
    // size sets the slot size for all five icon types.
    helper.layout(getWidth() - getPaddingLeft() - getPaddingRight(),
        getHeight() - getPaddingBottom() - getPaddingTop(),
        currentDotColumnBitmap.getMinimumWidth(),
        currentDotColumnBitmap.getMinimumHeight());

  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Helper positions are relative to the content area, so the canvas first moves past the
    // padding.
    canvas.translate(getPaddingLeft(), getPaddingTop());
    List<Point> columnPos = helper.getColumnPosList();
    for (int i = 0; i < columnPos.size(); i++) {
      Point point = columnPos.get(i);
      // Each slot moves the canvas to its point and then moves it back by the same amount,
      // returning to the content origin before the next slot.
      canvas.translate(point.x, point.y);
      // i is the slot index; the helper adds the window offset to get the real column.
      switch (helper.getIconType(i)) {
        case DOTS:
          dotBitmap.draw(canvas);
          break;
        case CURRENT_DIAMOND:
          currentDiamondColumnBitmap.draw(canvas);
          break;
        case CURRENT_DOT:
          currentDotColumnBitmap.draw(canvas);
          break;
        case PAST_DIAMOND:
          columnDiamondPastBitmap.draw(canvas);
          break;
        case PAST_DOT:
          columnDotPastBitmap.draw(canvas);
          break;
        default:
          break;
      }
      canvas.translate(-point.x, -point.y);
    }
    canvas.restore();
  }
}
