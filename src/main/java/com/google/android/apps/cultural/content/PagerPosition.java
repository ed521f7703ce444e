package com.google.android.apps.cultural.content;

/**
 * Defines information needed to restore the ViewPager.
 */
public class PagerPosition {

  /**
   * The only constructor overwrites both defaults. Values are stored without any range check.
   */
  private int pageIndex = 0;
  private int immersiveOffset = 0;

  /**
   * Constructor
   */
  public PagerPosition(int pageIndex, int immersiveOffset) {
    this.pageIndex = pageIndex;
    this.immersiveOffset = immersiveOffset;
  }

  /**
   * Get the page index for position.
   */
  public int getPageIndex() {
    return this.pageIndex;
  }

  /**
   * Get the immersive offset for position.
   */
  public int getImmersiveOffset() {
    return this.immersiveOffset;
  }
}
