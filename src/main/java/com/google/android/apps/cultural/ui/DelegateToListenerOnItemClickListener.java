package com.google.android.apps.cultural.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands a list's item clicks to the click listener of the item's view, so that rows that handle
 * their own taps also answer keyboard and trackball selection.
 */
public class DelegateToListenerOnItemClickListener implements AdapterView.OnItemClickListener {

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    view.performClick();
  }
}
