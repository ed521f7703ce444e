/*
 * Immersive fragment for video assets whose createView inflates immersive_video_fragment_layout
 * without attaching it, leaving the rest of the setup to ImmersiveFragmentBase.
 */
package com.google.android.apps.cultural.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.apps.cultural.R;

/**
 * Asset page immersive viewing for video assets.
 */
public class ImmersiveVideoFragment extends ImmersiveFragmentBase {

  @Override
  protected ViewGroup createView(LayoutInflater inflater, ViewGroup container) {
    return (ViewGroup) inflater.inflate(
        R.layout.immersive_video_fragment_layout, container, false);
  }

}
