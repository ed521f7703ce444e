/*
 * Drives the audio and caption-video controls of an immersive column from that column's
 * AssetColumnData. A UI must be bound through bindUI before updateAudioUi, updateVideo or
 * notifyVisible runs, because they call it without a null check. bindUI itself refreshes the audio
 * controls right away. notifyVisible selects the column's default audio on the background service
 * and then shows or hides the audio and video controls. The column data comes from the
 * AssetColumnDataProvider given at construction.
 */
package com.google.android.apps.cultural.ui;

import com.google.android.apps.cultural.activity.controller.ExhibitActivityController;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.ui.controller.AudioPlayerViewManager;
import com.google.android.apps.cultural.ui.controller.Controller;
import com.google.common.base.Preconditions;

public class ImmersiveColumnCaptionManager
    implements
    Controller<ImmersiveColumnCaptionManager, ImmersiveColumnCaptionManager.UI> {
  private ExhibitActivityController exhibitActivityController;
  /**
   * Null before bindUI and after unbindUI.
   */
  private UI ui;
  private AssetColumnDataProvider columnProvider;

  public interface UI extends Controller.UI<ImmersiveColumnCaptionManager> {

    void setManager(ImmersiveColumnCaptionManager manager);

    void clearManager();

    void showAudioUi();

    void hideAudioUi();

    void showCaptionVideo(String videoId);

    void hideCaptionVideoUi();
  }

  /**
   * Source of the current column data; bindUI and notifyVisible read it afresh on each call.
   */
  public interface AssetColumnDataProvider {
    public AssetColumnData getColumnData();
    public int getColumnPosition();
  }

  public ImmersiveColumnCaptionManager(
      ExhibitActivityController exhibitActivityController,
      AssetColumnDataProvider columnProvider) {
    this.exhibitActivityController = Preconditions.checkNotNull(exhibitActivityController);
    this.columnProvider = Preconditions.checkNotNull(columnProvider);
  }

  @Override
  public void bindUI(UI ui) {
    this.ui = Preconditions.checkNotNull(ui);
    // Binding refreshes only the audio controls; the video controls wait for updateVideo or
    // notifyVisible.
    updateAudioUi(columnProvider.getColumnData());
  }

  @Override
  public void unbindUI() {
    this.ui = null;
  }

  public AudioPlayerViewManager getAudioManager() {
    return exhibitActivityController.getAudioManager();
  }

  public void updateAudio(AssetColumnData assetColumn) {
    // The first entry of the audio list, cast to CellAudioData, becomes the default. A column
    // without audio clears the default instead.
    if (assetColumn.hasAudio()) {
      exhibitActivityController.getBackgroundService().selectDefaultAudio(
          (CellAudioData) assetColumn.getAudioList().get(0));
    } else {
      exhibitActivityController.getBackgroundService().clearDefaultAudio();
    }

    // The service's default audio is updated before the controls are shown or hidden.
    updateAudioUi(assetColumn);
  }

  public void updateAudioUi(AssetColumnData assetColumn) {
    if (assetColumn.hasAudio()) {
      ui.showAudioUi();
    } else {
      ui.hideAudioUi();
    }
  }

  public void updateVideo(AssetColumnData assetColumn) {
    if (assetColumn.hasYoutubeId()) {
      // Only the YouTube video id is passed to the UI.
      ui.showCaptionVideo(assetColumn.getYoutubeVideoData().getId());
    } else {
      ui.hideCaptionVideoUi();
    }
  }

  public void notifyVisible() {
    // Audio is handled before video, and each step re-reads the provider.
    updateAudio(columnProvider.getColumnData());
    updateVideo(columnProvider.getColumnData());
  }

  public AssetColumnDataProvider getColumnProvider() {
    return columnProvider;
  }
}
