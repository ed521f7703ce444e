/*
 * AudioPlayerView variant for the immersive view. It supplies its own overlay layout, skips the
 * loading animation, and builds its idle state from a default audio item's title and duration.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.CellAudioData;

/**
 * Version of {@link AudioPlayerView} customized for use in the Immersive View.
 */
public class ImmersiveAudioPlayerView extends AudioPlayerView {
  public ImmersiveAudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ImmersiveAudioPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImmersiveAudioPlayerView(Context context) {
    super(context);
  }

  @Override
  public void showIdleState(CellAudioData defaultAudioId) {
    // With no default audio the idle state leaves the view unchanged. Html.fromHtml followed by
    // toString strips the markup, so the title is shown as plain text.
    if (defaultAudioId != null) {
      Spanned title = Html.fromHtml(defaultAudioId.getTitleHtml());
      updateTitle(title.toString());

      updateAudioDuration(defaultAudioId.getDurationMsec());
      showPlayButtons();
    }
  }

  @Override
  protected void setLoadingAnimationAndStart() {
    // Do nothing.
  }

  @Override
  protected int getAudioRes() {
    return R.layout.immersive_audio_overlay;
  }
}
