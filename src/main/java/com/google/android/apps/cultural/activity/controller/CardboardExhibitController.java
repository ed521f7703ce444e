package com.google.android.apps.cultural.activity.controller;

import android.util.Log;

import com.google.android.apps.cultural.cardboard.CardboardPanoramaImage;
import com.google.android.apps.cultural.concurrent.ErrorLoggingCallback;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.CellAudioData;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.CreditsColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.controller.Controller;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Controls cardboard exhibit UI state when showing a specific exhibit.
 */
public class CardboardExhibitController implements Controller<CardboardExhibitController, CardboardExhibitController.UI> {

  /**
   * Log tag shared by the panorama error callback and the load callbacks.
   */
  private static final String TAG = "ci.CardboardEC";

  /** States of the cardboard tour activity. */
  public ExhibitActivityController.ExhibitState state = ExhibitActivityController.ExhibitState.LOADING;

  /** ID of the exhibit being shown in this controller. */
  private String exhibitId;

  /** Hash/version of the exhibit being shown in this controller. */
  private String exhibitHash;

  /** Whether this exhibit is part of user's curated exhibits (MyTours). */
  private boolean myExhibit;

  private UI ui;
  private BackgroundServiceProxy backgroundServiceProxy;
  private Executor mainExecutor;
  private ExhibitData exhibitData;
  private List<AssetColumnData> supportedExhibitColumns;
  private boolean exhibitLoading;
  private boolean updateFromStateOnBind;

  public CardboardExhibitController(String exhibitId, String exhibitHash, boolean myExhibit) {
    this.exhibitId = exhibitId;
    this.exhibitHash = exhibitHash;
    this.myExhibit = myExhibit;
  }

  public void setMainExecutor(Executor mainExecutor) {
    this.mainExecutor = Preconditions.checkNotNull(mainExecutor);
  }

  public Executor getMainExecutor() {
    return mainExecutor;
  }

  public void setBackgroundService(BackgroundServiceProxy backgroundServiceProxy) {
    this.backgroundServiceProxy = Preconditions.checkNotNull(backgroundServiceProxy);
  }

  public BackgroundServiceProxy getBackgroundService() {
    return backgroundServiceProxy;
  }

  public void setUiBackgroundExecutor(ListeningScheduledExecutorService uiBackgroundExecutorService) {
  }

  /**
   * Starts the exhibit fetch once. Needs the service proxy and main executor set first and must
   * run on the main thread.
   */
  public void loadExhibitIfNotLoaded() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(backgroundServiceProxy, "backgroundServiceProxy");
    Preconditions.checkNotNull(mainExecutor, "mainExecutor");

    // No new request while one is in flight or after data has arrived. A failed load clears
    // exhibitLoading but leaves exhibitData null, so a later call requests again.
    if (this.exhibitData == null && !this.exhibitLoading) {
      ListenableFuture<ExhibitData> getExhibitFuture = backgroundServiceProxy.getExhibit(
          this.exhibitId, this.exhibitHash, this.myExhibit);
      // Results come back through mainExecutor, the same thread this method and bindUI are checked
      // against.
      Futures.addCallback(getExhibitFuture, getExhibitCallback, mainExecutor);
      // Set after the request is issued, so a second call before the result arrives does nothing.
      this.exhibitLoading = true;
    }
  }

  public List<AssetColumnData> getSupportedExhibitColumns() {
    return supportedExhibitColumns;
  }

  /**
   * Using the backgroundServiceProxy passed in, return a future that loads the asset for the given
   * column index.
   */
  public ListenableFuture<CardboardAssetLoadResult> loadAssetForColumn(int columnIndex) {
    // columnIndex counts positions in supportedExhibitColumns, not in the exhibit's full column
    // list. That list exists only after setExhibitDataAndStartTour has run.
    final AssetColumnData assetColumnData = supportedExhibitColumns.get(columnIndex);
    final AssetData assetData = assetColumnData.getAssetData();
    if (assetData instanceof PanoAssetData) {
      PanoAssetData panoAssetData = (PanoAssetData) assetData;
      ListenableFuture<PanoramaImage> panoFuture =
          backgroundServiceProxy.getPanorama(exhibitId, exhibitHash, panoAssetData.getStreetView());

      // Attached beside the transform so a failed panorama load is logged even if the caller
      // ignores the returned future.
      Futures.addCallback(panoFuture, ErrorLoggingCallback.create(TAG, "loadAssetForColumn",
          exhibitId, exhibitHash, panoAssetData.getResourceKey().getAssetId()));

      return Futures.transform(panoFuture,
          new Function<PanoramaImage, CardboardAssetLoadResult>() {
            @Override
            public CardboardAssetLoadResult apply(PanoramaImage panoramaImage) {
              return new CardboardAssetLoadResult(assetColumnData,
                  new CardboardPanoramaImage(panoramaImage));
            }
          });
    } else if (assetData instanceof MicroscopeZoomAssetData) {
      // A microscope zoom needs no fetch here. The returned future is already complete and carries
      // the asset data.
      return Futures.<CardboardAssetLoadResult>immediateFuture(new CardboardAssetLoadResult(
          assetColumnData, (MicroscopeZoomAssetData) assetData));
    } else {
      // only support panos and microscope zoom for now
      throw new RuntimeException("Unsupported asset data type");
    }
  }

  protected void setExhibitDataAndStartTour(ExhibitData exhibitData) {
    // Rebuilt on every call, so positions are valid only for the latest exhibit data. Non-asset
    // columns and other asset types are left out, so positions here can differ from
    // exhibitData.getColumnData().
    this.supportedExhibitColumns = new ArrayList<>();
    Log.i(TAG, "#setExhibitDataAndStartTour: " + exhibitData.getTitleHtml());
    for (ColumnData columnData : exhibitData.getColumnData()) {
      // only asset columns
      if (columnData instanceof AssetColumnData) {
        AssetColumnData assetColumnData = (AssetColumnData) columnData;
        // panoramas are supported
        if (assetColumnData.getAssetData() instanceof PanoAssetData) {
          this.supportedExhibitColumns.add(assetColumnData);
        } else if (assetColumnData.getAssetData() instanceof MicroscopeZoomAssetData) {
          MicroscopeZoomAssetData zoomAssetData =
              (MicroscopeZoomAssetData) assetColumnData.getAssetData();
          // An immersive zoom with, for example, 3 immersive columns adds those 3 entries. With
          // none it adds the zoom column itself as one entry.
          if (assetColumnData.isImmersive() && zoomAssetData.getImmersiveColumns().size() > 0) {
            // immersive microscope zooms contribute their immersive columns instead
            this.supportedExhibitColumns.addAll(zoomAssetData.getImmersiveColumns());
          } else {
            this.supportedExhibitColumns.add(assetColumnData);
          }
        }
      }
    }
    int numSupportedExhibitColumns = this.supportedExhibitColumns.size();
    Log.i(TAG, new StringBuilder(40)
        .append("Number of supported columns: ").append(numSupportedExhibitColumns).toString());
    // The adapter receives the whole exhibit data, not the filtered list.
    ui.setTourStopAdapter(exhibitData);
  }

  /**
   * Play audio related to the given column.
   */
  public void playAudioForColumn(int tourPosition) {
    // find the audio column for the index requested
    final AssetColumnData column =
        this.supportedExhibitColumns.get(tourPosition);

    // Stopped before the check, so a column without audio also silences the previous stop.
    backgroundServiceProxy.stopAudio();

    // check if there is an associated audio
    if (column.hasAudio() && !column.getAudioList().isEmpty()) {
      // only the first piece of audio is played
      CellAudioData audioData = column.getAudioList().get(0);
      backgroundServiceProxy.selectAudio(audioData);
    }
  }

  /**
   * Gets the title html for the current exhibit.
   */
  public String getTitleHtml() {
    // Null until the exhibit has loaded.
    return exhibitData != null ? exhibitData.getTitleHtml() : null;
  }

  /**
   * Gets the credits html for the current exhibit.
   */
  public String getCreditsHtml() {
    if (exhibitData != null) {
      // Only the last column is checked. Credits placed anywhere else yield null.
      ColumnData finalColumn =
          exhibitData.getColumnData().get(exhibitData.getColumnData().size() - 1);
      if (finalColumn instanceof CreditsColumnData) {
        return ((CreditsColumnData) finalColumn).getCreditsHtml();
      }
    }

    return null;
  }

  public String getExhibitId() {
    return exhibitId;
  }

  public boolean getMyExhibit() {
    return myExhibit;
  }

  /**
   * Binding replays exhibit data that arrived while no UI was attached.
   */
  @Override
  public void bindUI(UI ui) {
    ExtraPreconditions.checkMainThread();
    this.ui = ui;
    // The flag is never cleared, so every later bind with loaded data rebuilds the column list and
    // sets the adapter again.
    if (this.updateFromStateOnBind && this.exhibitData != null) {
      setExhibitDataAndStartTour(this.exhibitData);
    }
  }

  @Override
  public void unbindUI() {
    // Later callbacks see a null ui and record their result for the next bind.
    this.ui = null;
  }

  private FutureCallback<ExhibitData> getExhibitCallback = new FutureCallback<ExhibitData>() {
    @Override
    public void onFailure(Throwable t) {
      Log.e(TAG, "Loading data error", t);
      state = ExhibitActivityController.ExhibitState.ERROR;
      exhibitLoading = false;
      // With no UI bound, the failure is kept only in state and the replay flag.
      if (ui == null) {
        updateFromStateOnBind = true;
      } else {
        ui.showErrorDialog();
      }
    }

    @Override
    public void onSuccess(ExhibitData exhibitData) {
      ExtraPreconditions.checkMainThread();
      // Stored before the ui check so bindUI can replay it.
      CardboardExhibitController.this.exhibitData = exhibitData;
      exhibitLoading = false;
      if (ui == null) {
        Log.i(TAG, "#onSuccess loaded exhibit data");
        // Moves to SHOWING_EXHIBIT_PAGER only from LOADING. Any other state, such as ERROR, is
        // kept.
        if (state == ExhibitActivityController.ExhibitState.LOADING) {
          state = ExhibitActivityController.ExhibitState.SHOWING_EXHIBIT_PAGER;
          updateFromStateOnBind = true;
        }
      } else {
        setExhibitDataAndStartTour(exhibitData);
      }
    }
  };

  /**
   * UI interface for the cardboard exhibit activity.
   */
  public interface UI extends Controller.UI<CardboardExhibitController> {
    /**
     * Show error dialog.
     */
    void showErrorDialog();

    /**
     * Set tour stop adapter for the exhibit pager.
     */
    void setTourStopAdapter(ExhibitData exhibitData);
  }

  /**
   * Return value from loadAssetForColumn(). Contains either a CardboardPanoramaImage (if it's a
   * panorama) or an instance of MicroscopeZoomAssetData that describes how to load and set up the
   * rendering scene for the microscope zoom.
   */
  public static class CardboardAssetLoadResult {
    /**
     * Each constructor fills one of the panorama or zoom fields and sets the other to null.
     */
    private final CardboardPanoramaImage cardboardPanoramaImage;
    private final MicroscopeZoomAssetData microscopeZoomAssetData;
    private final AssetColumnData assetColumnData;

    public CardboardAssetLoadResult(AssetColumnData assetColumnData,
        CardboardPanoramaImage cardboardPanoramaImage) {
      this.assetColumnData = assetColumnData;
      this.cardboardPanoramaImage = cardboardPanoramaImage;
      this.microscopeZoomAssetData = null;
    }

    public CardboardAssetLoadResult(AssetColumnData assetColumnData,
        MicroscopeZoomAssetData microscopeZoomAssetData) {
      this.assetColumnData = assetColumnData;
      this.cardboardPanoramaImage = null;
      this.microscopeZoomAssetData = microscopeZoomAssetData;
    }

    public AssetColumnData getAssetColumnData() {
      return this.assetColumnData;
    }

    /**
     * Returns a panorama, or null if the asset corresponding to this result is not a panorama.
     */
    public CardboardPanoramaImage getPanorama() {
      return this.cardboardPanoramaImage;
    }

    /**
     * Returns a MicroscopeZoomAssetData, or null if the asset corresponding to this result is not a
     * MicroscopeZoom.
     */
    public MicroscopeZoomAssetData getMicroscopeZoom() {
      return this.microscopeZoomAssetData;
    }
  }
}
