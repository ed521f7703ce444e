/*
 * Works out the geometry and the icon choice for a row of column indicators. layout fits as many
 * fixed-width slots as possible into the given width and centres them. setCount and
 * setCurrentValue record the total number of columns and the selected one. adjustColumnOffset
 * slides the visible window of slots so the current column stays inside it. getIconType maps each
 * slot to an icon: dots where the window is cut off, a current or past marker otherwise, and the
 * diamond form for indices in the immersive set. setCount must come before setCurrentValue.
 */
package com.google.android.apps.cultural.ui;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.apps.cultural.util.ClockUtil;
import com.google.android.apps.cultural.util.RealtimeSource;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * The helper class that provide functionality for ProgressView.
 */
public class ColumnProgressViewHelper {
  public static final int UNDEFINED_COLUMN = -1;
  enum IconType {
    DOTS, PAST_DIAMOND, PAST_DOT, CURRENT_DIAMOND, CURRENT_DOT
  }

  private final List<Point> columnPosList = Lists.newArrayList();
  private final RealtimeSource clock;
  /**
   * Total number of columns, set by setCount; zero until then.
   */
  private int colColumn;
  private int internalPadding;
  /**
   * Number of slots that fit, capped at the column count; zero until layout runs.
   */
  private int totalColumnShown;
  private int currentColumn = UNDEFINED_COLUMN;
  private int prevCurrentColumn = UNDEFINED_COLUMN;
  // The column that should be shown in the leftmost position of the progress
  // view.
  private int columnOffsetDisplay;
  private Set<Integer> immersiveIndexSet;

  private final Rect colRect = new Rect();
  private final Rect colAnimRect = new Rect();
  private long animationStartTime;
  private long currentAnimationTime;

  @VisibleForTesting
  public ColumnProgressViewHelper(RealtimeSource clock) {
    this.clock = clock;
  }

  public ColumnProgressViewHelper() {
    this(ClockUtil.getSystemRealtimeSource());
  }

  /**
   * Requires 0 <= currentColumn < the count, so setCount must be called first.
   */
  public void setCurrentValue(int currentColumn) {
    Preconditions.checkArgument(currentColumn >= 0);
    Preconditions.checkArgument(currentColumn < colColumn);

    // On the first call there is no earlier column, so the previous column becomes the new one.
    if (prevCurrentColumn == UNDEFINED_COLUMN) {
      prevCurrentColumn = currentColumn;
    } else {
      prevCurrentColumn = this.currentColumn;
    }
    this.currentColumn = currentColumn;

    // Sanitize cases where we jump columns to prevent weirdness in animation
    // positions
    if (Math.abs(prevCurrentColumn - this.currentColumn) > 1) {
      prevCurrentColumn = currentColumn;
    }

    adjustColumnOffset();
  }

  public int getPrevCurrentColumn() {
    return prevCurrentColumn;
  }

  /**
   * Rejects a count of zero or less, and any count that is not above the current column. While the
   * column is still UNDEFINED_COLUMN (-1), every positive count passes.
   */
  public void setCount(int column) {
    Preconditions.checkArgument(column > 0);
    Preconditions.checkArgument(currentColumn < column);
    this.colColumn = column;
  }

  public void setInternalPadding(int internalPadding) {
    this.internalPadding = internalPadding;
  }

  public void layout(int totalWidth, int totalHeight, int colWidth, int colHeight) {
    // Positions are computed first because the offset adjustment reads totalColumnShown.
    calculateColumns(totalWidth, totalHeight, colWidth, colHeight);
    adjustColumnOffset();
  }

  /**
   * With 10 columns, 5 slots and offset 3: slot 0 shows dots because earlier columns are hidden,
   * and slot 4 (column 7, below 9) shows dots because later columns are hidden. Slots 1 to 3 show
   * columns 4 to 6. Every non-current column gets the PAST icon, whether it comes before or after
   * the current one. The immersive set must be set before any non-dot slot is queried.
   */
  public IconType getIconType(int relativePos) {
    if (relativePos == 0 && getColumOffset() > 0) {
      return IconType.DOTS;
    } else if (relativePos == columnPosList.size() - 1
        && getColumOffset() + relativePos < getColumnCount() - 1) {
      return IconType.DOTS;
    } else if (getColumOffset() + relativePos == getCurrentColumn()) {
      if (immersiveIndexSet.contains(getColumOffset() + relativePos)) {
        return IconType.CURRENT_DIAMOND;
      }
      return IconType.CURRENT_DOT;
    } else {
      if (immersiveIndexSet.contains(getColumOffset() + relativePos)) {
        return IconType.PAST_DIAMOND;
      }
      return IconType.PAST_DOT;
    }
  }

  private void calculateColumns(int width, int height, int colWidth, int colHeight) {
    // Each slot reserves the padding on both of its sides. For example, with width 315, icon width
    // 20 and padding 5, each slot is 30 wide, so 10 slots fit if there are at least 10 columns.
    // The leftover 15 gives a start offset of 7, and points fall at x = 7, 37, 67, and so on.
    int paddedPointWidth = colWidth + internalPadding * 2;
    colRect.right = colWidth;
    colRect.bottom = colHeight;

    // Divide the view by the width of columns.
    totalColumnShown = Math.min(width / paddedPointWidth, colColumn);
    int leftoverWidth = width - totalColumnShown * paddedPointWidth;
    int offsetStart = leftoverWidth / 2;

    columnPosList.clear();
    // Centres the icons vertically in the given height.
    int topOffSet = (height - colHeight) / 2;
    for (int i = 0; i < totalColumnShown; i++) {
      columnPosList.add(new Point(i * paddedPointWidth + offsetStart, topOffSet));
    }
  }

  private void adjustColumnOffset() {
    // Does nothing before the first layout, when no slots are known.
    if (totalColumnShown != 0) {
      if (colColumn < totalColumnShown) {
        // Center the column progress.
        columnOffsetDisplay = 0;
      } else {
        // Otherwise, set the progress to be before the current column.
        if (currentColumn <= columnOffsetDisplay) {
          // The window moves back so the current column sits second from the end, clamped to the
          // range [0, count - shown]. For example, with 10 columns, 5 slots, offset 4 and current
          // column 4, the offset becomes max(min(1, 5), 0) = 1, which puts the current column in
          // slot 3.
          columnOffsetDisplay = Math.max(
              Math.min(currentColumn - totalColumnShown + 2, colColumn - totalColumnShown), 0);
        } else if (columnOffsetDisplay + totalColumnShown - 1 <= currentColumn) {
          // The window moves forward so the current column sits just after the leading dots slot.
          // For example, with offset 0, 5 slots and current column 4, the offset becomes min(3, 5)
          // = 3, which puts column 4 in slot 1.
          columnOffsetDisplay = Math.min(currentColumn - 1, colColumn - totalColumnShown);
        }
      }
    }
  }

  public int getColumnCount() {
    return colColumn;
  }

  public int getCurrentColumn() {
    return currentColumn;
  }

  public int getTotalColumnShown() {
    return totalColumnShown;
  }

  public int getColumOffset() {
    return columnOffsetDisplay;
  }

  public List<Point> getColumnPosList() {
    // Returns the live list, which calculateColumns clears and refills on every layout.
    return columnPosList;
  }

  @Override
  public String toString() {
    return "ColumnProgressViewHelper [columnPosList=" + columnPosList + ", clock=" + clock
        + ", colColumn=" + colColumn + ", internalPadding=" + internalPadding
        + ", totalColumnShown=" + totalColumnShown + ", currentColumn=" + currentColumn
        + ", prevCurrentColumn=" + prevCurrentColumn + ", columnOffsetDisplay=" + columnOffsetDisplay
        + ", colRect=" + colRect + ", colAnimRect=" + colAnimRect + ", animationStartTime="
        + animationStartTime + ", currentAnimationTime=" + currentAnimationTime + "]";
  }

  public void setImmersiveIndexSet(Set<Integer> immersiveIndexSet) {
    this.immersiveIndexSet = immersiveIndexSet;
  }
}
