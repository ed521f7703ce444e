package com.google.android.apps.cultural.content;

/** One column (page) of an exhibit tour. */
public interface ColumnData {

  ResourceKey getResourceKey();

  /** What sharing this column shares, or null. */
  ShareData getShareData();
}
