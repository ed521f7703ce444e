package com.google.android.apps.cultural.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.apps.cultural.R;

/**
 * Fragment used to show a piece of art.
 */
public class AssetFragment extends AssetFragmentBase {

  @Override
  protected ViewGroup createView(LayoutInflater inflater, ViewGroup container) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return (ViewGroup)
        inflater.inflate(R.layout.asset_column_fragment_layout, container, /* attachToRoot= */ false);
  }
}
