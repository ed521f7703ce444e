/*
 * Static debugging helpers that turn views, touch events and ViewPager callbacks into log-friendly
 * strings. getTreeHierarchy walks a view tree recursively. wrapOnPageChangeListener logs each
 * pager callback and then forwards it to an optional delegate. getEventInfo and getViewInfo format
 * coordinates for one event or one view.
 */
package com.google.android.apps.cultural.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
public class ViewDebugUtils {
  private ViewDebugUtils() {}

  /**
   * Produces one line per view in depth-first order, each indented by one space per level beneath
   * root.
   */
  public static String getTreeHierarchy(View root) {
    StringBuilder sb = new StringBuilder();
    appendTreeHierarchy("", sb, root, 0);
    return sb.toString();
  }

  private static void appendTreeHierarchy(String indent, StringBuilder sb, View root,
      int parentTop) {
    sb.append(indent);
    sb.append(root.getClass().getSimpleName());
    // parentTop is the sum of the ancestors' getTop values, so the printed top is measured from
    // root's parent. For example, root top 0, child 50, grandchild 10 prints 0, 50 and 60. Scroll
    // offsets are not included.
    int top = root.getTop() + parentTop;
    sb.append(new StringBuilder(17).append("[top=").append(top).append("]").toString());
    sb.append("\n");
    if (ViewGroup.class.isInstance(root)) {
      ViewGroup viewGroup = (ViewGroup) root;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        appendTreeHierarchy(indent + " ", sb, viewGroup.getChildAt(i), parentTop + viewGroup.getTop());
      }
    }
  }

  public static void addOnPageChangeListener(ViewPager viewPager, String tag) {
    // Installs a listener that only logs, with no delegate, replacing any listener already set
    // through setOnPageChangeListener.
    viewPager.setOnPageChangeListener(wrapOnPageChangeListener(null, tag));
  }

  /**
   * Maps the three ViewPager scroll-state constants to names. Any other value reads "unknown".
   */
  private static String getViewPagerScrollStateValue(int state) {
    switch (state) {
      case ViewPager.SCROLL_STATE_IDLE:
        return "IDLE";
      case ViewPager.SCROLL_STATE_DRAGGING:
        return "DRAGGING";
      case ViewPager.SCROLL_STATE_SETTLING:
        return "SETTLING";
      default:
        return "unknown";
    }
  }

  public static ViewPager.OnPageChangeListener wrapOnPageChangeListener(
      final ViewPager.OnPageChangeListener onPageChangeListener, final String tag) {
    // Each callback logs first and then forwards unchanged, so the wrapper can be placed in front
    // of a real listener without changing behaviour. A null delegate turns it into a logging-only
    // listener.
    return new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        Log.d(tag, new StringBuilder(27).append("#onPageSelected ").append(position).toString());
        if (onPageChangeListener != null) {
          onPageChangeListener.onPageSelected(position);
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(tag, new StringBuilder(27).append("#onPageScrolled ").append(position).toString());
        if (onPageChangeListener != null) {
          onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        Log.d(tag, "#onPageScrollStateChanged " + getViewPagerScrollStateValue(state));
        if (onPageChangeListener != null) {
          onPageChangeListener.onPageScrollStateChanged(state);
        }
      }

    };
  }

  /**
   * Raw coordinates are relative to the screen, while x and y are relative to the view that
   * received the event, so comparing them shows where that view sits.
   */
  public static String getEventInfo(MotionEvent event) {
    float rawX = event.getRawX();
    float rawY = event.getRawY();
    float x = event.getX();
    float y = event.getY();
    return new StringBuilder(75)
      .append("raw=(")
      .append(rawX)
      .append(",")
      .append(rawY)
      .append("),x,y=(")
      .append(x)
      .append(",")
      .append(y)
      .append(")")
      .toString();
  }

  @TargetApi(11)
  public static String getViewInfo(View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    float viewX;
    float viewY;
    // getX and getY include any translation and exist only from HONEYCOMB on. Older devices fall
    // back to the layout position from getLeft and getTop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      viewX = view.getX();
      viewY = view.getY();
    } else {
      viewX = view.getLeft();
      viewY = view.getTop();
    }
    boolean shown = view.isShown();
    int xOnScreen = location[0];
    int yOnScreen = location[1];
    return new StringBuilder(97)
      .append("shown=")
      .append(shown)
      .append(",getX,getY=(")
      .append(viewX)
      .append(",")
      .append(viewY)
      .append("),locationOnScreen=(")
      .append(xOnScreen)
      .append(",")
      .append(yOnScreen)
      .toString();
  }
}
