/*
 * Holds the asset data for one column and pushes it to a bound UI, both on bind and whenever
 * updateCellData replaces it. Audio is started by handing a CellAudioData, either from the
 * column's list or a copy retitled with TTS text, to the background service's selectAudio.
 * Manipulation-mode requests are passed straight to the Manipulable. The audio listener is
 * registered and unregistered separately from bindUI, and its receiveState ignores every state.
 */
package com.google.android.apps.cultural.ui.controller;

import static com.google.android.apps.cultural.util.ExtraPreconditions.checkMainThread;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.ImmersiveColumnCaptionManager.AssetColumnDataProvider;
import com.google.android.apps.cultural.ui.Manipulable;
import com.google.android.apps.cultural.ui.audio.MediaPlayerState;

import java.util.List;

/**
 * A metadata manager for a column.
 */
public class MetadataManager implements Controller<MetadataManager, MetadataManager.UI> {
  /** Callback interface for the ui of a {@link MetadataManager}. */
  public interface UI extends Controller.UI<MetadataManager> {
    /** Show all the information on the cell. */
    void updateCellMetadata(AssetColumnData cellData);

    void setManager(MetadataManager manager);

    void clearManager();

    void showFullScreenAssetInfo(AssetColumnData data, int columnIndex);
  }

  private static final String TAG = "ci.MetadataManager";
  private final AssetColumnDataProvider columnProvider;
  /**
   * A PER_COLUMN listener whose receiveState does nothing; it is only attached through
   * registerAudioListener.
   */
  private final MediaPlayerStateListener listener = new MediaPlayerStateListener();
  private final BackgroundServiceProxy backgroundService;
  private final Manipulable manipulable;
  private UI ui;
  /**
   * Read from the provider once, at construction; after that only updateCellData replaces it.
   */
  private AssetColumnData cellData;

  /**
   * Constructs the metadata manager.
   *
   * @param service The background service, used for selecting audio and audio listeners.
   * @param manipulable The action handler, used for the manipulation mode.
   */
  public MetadataManager(
      AssetColumnDataProvider dataProvider,
      BackgroundServiceProxy service,
      Manipulable manipulable) {
    this.columnProvider = dataProvider;
    this.cellData = dataProvider.getColumnData();
    this.backgroundService = service;
    this.manipulable = manipulable;
  }

  /**
   * The current cellData is shown at once. ui is not null-checked, so a null argument throws
   * NullPointerException at the update call.
   */
  @Override
  public void bindUI(MetadataManager.UI ui) {
    checkMainThread();
    checkNotNull(backgroundService);
    this.ui = ui;
    this.ui.updateCellMetadata(cellData);
  }

  @Override
  public void unbindUI() {
    if (this.ui != null) {
      this.ui = null;
    }
  }

  /**
   * Requires a bound UI; after unbindUI, checkNotNull(ui) throws before cellData is replaced.
   */
  public void updateCellData(AssetColumnData cellData) {
    checkMainThread();
    checkNotNull(backgroundService);
    checkNotNull(ui);
    this.cellData = cellData;
    ui.updateCellMetadata(cellData);
  }

  public boolean setManipulationMode(boolean isManipulating, int direction) {
    return this.manipulable.setManipulationMode(isManipulating, direction);
  }

  /**
   * The index refers to the current cellData's audio list; an index outside it throws
   * IndexOutOfBoundsException from List.get.
   */
  public void startAudio(int index) {
    startAudio(cellData.getAudioList().get(index));
  }

  /**
   * The given audio is not selected itself; a copy titled with the text is selected instead.
   */
  public void startTtsAudio(String text, CellAudioData audio) {
    startAudio(audio.createCopyWithTitle(text));
  }

  /**
   * Every audio start goes through here, so each selection is checked to be on the main thread and
   * non-null.
   */
  private void startAudio(CellAudioData audio) {
    checkMainThread();
    checkNotNull(audio);
    backgroundService.selectAudio(audio);
  }

  public boolean hasAudio() {
    return cellData.hasAudio();
  }

  public List<CellAudioData> getAudioList() {
    return cellData.getAudioList();
  }

  public void registerAudioListener() {
    backgroundService.registerAudioListener(listener);
  }

  public void unregisterAudioListener() {
    backgroundService.unregisterAudioListener(listener);
  }

  public MediaPlayerStateListener getAudioListener() {
    return listener;
  }

  /**
   * The column position is fetched from the provider at call time, unlike cellData. A UI must be
   * bound.
   */
  public void showFullscreenAssetInfo() {
    ui.showFullScreenAssetInfo(cellData, columnProvider.getColumnPosition());
  }

  public final class MediaPlayerStateListener implements
      com.google.android.apps.cultural.ui.audio.MediaPlayerStateSender.MediaPlayerStateListener {
    private MediaPlayerStateListener() {}

    @Override
    public void receiveState(MediaPlayerState value, Integer updatedPosition) {}

    /**
     * PER_COLUMN tells the sender this listener is separate from the UI-type listener used by
     * AudioPlayerViewManager.
     */
    @Override
    public com.google.android.apps.cultural.ui.audio.MediaPlayerStateSender.MediaPlayerStateListener.Type getType() {
      return Type.PER_COLUMN;
    }
  }
}
