/*
 * Builds caption rows for audio tracks and a YouTube video and adds them to a caller-supplied
 * parent. Audio rows are separated by inflated separator views and start playback through the
 * MetadataManager by their list index. A video row is preceded by a separator only when audio rows
 * exist, and it opens the video through the IntentHandler. The audio row views are also kept in a
 * list, which both the audio method and clear reset.
 */
package com.google.android.apps.cultural.ui;

import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.content.YouTubeVideoData;
import com.google.android.apps.cultural.ui.controller.MetadataManager;
import com.google.android.apps.cultural.util.IntentHandler;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Initializes clickable views for audio and youtube files.
 */
public class MultimediaCaptionViewBuilder {

  protected static final String TAG = "ci.MultimediaCaptionViewBuilder";

  private final LayoutInflater layoutInflater;
  private final IntentHandler intentHandler;
  private final List<View> audioItems;


  public MultimediaCaptionViewBuilder(LayoutInflater layoutInflater, IntentHandler intentHander) {
    this.audioItems = Lists.newArrayList();
    this.layoutInflater = Preconditions.checkNotNull(layoutInflater);
    this.intentHandler = Preconditions.checkNotNull(intentHander);
  }

  public void addAudioCaptionViews(List<CellAudioData> audioList, ViewGroup parent,
      final MetadataManager metadataManager) {
    audioItems.clear();
    // audioList must hold at least one entry, since get(0) throws on an empty list. The first row
    // has no separator before it.
    audioItems.add(createView(0, audioList.get(0), parent, metadataManager));
    for (int i = 1; i < audioList.size(); i++) {
      // inflate with a parent and no attach flag attaches the separator directly to parent,
      // placing it between rows.
      layoutInflater.inflate(R.layout.audio_item_separator, parent);
      audioItems.add(createView(i, audioList.get(i), parent, metadataManager));
    }
  }

  public void addVideoCaptionView(final YouTubeVideoData videoData, ViewGroup parent,
      boolean containsAudios) {
    Preconditions.checkNotNull(videoData);
    Preconditions.checkNotNull(videoData.getId());

    if (containsAudios) {
      layoutInflater.inflate(R.layout.audio_item_separator, parent);
    }
    // Inflated against parent for layout params but not attached, then added explicitly on the
    // next line.
    View cellVideoItem = layoutInflater.inflate(R.layout.cell_video_item, parent, false);
    parent.addView(cellVideoItem);

    TextView title = (TextView) cellVideoItem.findViewById(R.id.video_title);
    TextView length = (TextView) cellVideoItem.findViewById(R.id.video_length);
    // Length is shown only alongside a real title; for an untitled video a fallback title is used
    // and the length is hidden, keeping its space with INVISIBLE.
    if (!Strings.isNullOrEmpty(videoData.getTitle())) {
      title.setText(videoData.getTitle());
      // formatElapsedTime gives minutes and seconds, for example 125 seconds becomes "02:05".
      length.setText(DateUtils.formatElapsedTime(videoData.getLengthSeconds()));
    } else {
      title.setText(R.string.youtube_video_title);
      length.setVisibility(View.INVISIBLE);
    }

    cellVideoItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "YouTube " + videoData.getId());
        intentHandler.fireYouTubeVideo(videoData.getId());
      }
    });
  }

  private View createView(final int index, CellAudioData cellAudioData, ViewGroup parent,
      final MetadataManager metadataManager) {
    // Inflated without a parent and attached at the end via addView.
    View audioItem = layoutInflater.inflate(R.layout.cell_audio_item, null);
    CharSequence titleSpan = Html.fromHtml(cellAudioData.getTitleHtml());
    ((TextView) audioItem.findViewById(R.id.audio_title)).setText(titleSpan);

    ((TextView) audioItem.findViewById(R.id.length_summary)).setText(DateUtils.formatElapsedTime(
        TimeUnit.MILLISECONDS.toSeconds(cellAudioData.getDurationMsec())));

    audioItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // index is this row's position in audioList, so the manager plays the matching track.
         metadataManager.startAudio(index);
      }
    });
    parent.addView(audioItem);
    return audioItem;
  }

  public void clear() {
    // Only forgets the tracked rows; views already added to a parent stay there.
    audioItems.clear();
  }
}
