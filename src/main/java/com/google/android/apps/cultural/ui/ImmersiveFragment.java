/*
 * Immersive asset fragment whose createView inflates immersive_fragment_layout without attaching
 * it, leaving the rest of the setup to ImmersiveFragmentBase.
 */
package com.google.android.apps.cultural.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.apps.cultural.R;

/**
 * Asset page immersive viewing.
 */
public class ImmersiveFragment extends ImmersiveFragmentBase {

  @Override
  protected ViewGroup createView(LayoutInflater inflater, ViewGroup container) {
    return (ViewGroup) inflater.inflate(
        R.layout.immersive_fragment_layout, container, false /* attachToRoot */);
  }

}
