// Stand-in for the YouTube player API (com.google.android.youtube.player), which can't be had
// here: a fragment whose player shows the id (and start time) of the video it was given, in
// place of the video.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A fragment that holds a YouTube player. */
public class YouTubePlayerSupportFragment extends Fragment
    implements YouTubePlayer.Provider, YouTubePlayer {

  private TextView videoView;
  private String cued = "";
  private PlayerStyle style = PlayerStyle.DEFAULT;

  /** Hands this fragment's player to the listener. */
  public void initialize(String developerKey, OnInitializedListener listener) {
    listener.onInitializationSuccess(this, this, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    videoView = new TextView(inflater.getContext());
    videoView.setGravity(Gravity.CENTER);
    videoView.setText(cued);
    return videoView;
  }

  @Override
  public void onDestroyView() {
    videoView = null;
    super.onDestroyView();
  }

  @Override
  public void setPlayerStyle(PlayerStyle style) {
    this.style = style;
  }

  @Override
  public void cueVideo(String videoId) {
    show("YouTube " + videoId);
  }

  @Override
  public void cueVideo(String videoId, int startTimeMillis) {
    show("YouTube " + videoId + " @" + startTimeMillis + " ms");
  }

  private void show(String text) {
    cued = text;
    if (videoView != null) {
      videoView.setText(text);
    }
  }
}
