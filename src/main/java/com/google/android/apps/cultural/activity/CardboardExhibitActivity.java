/*
 * Runs a Cardboard VR tour of one exhibit. onCreate builds one renderer per mode (tutorial,
 * panorama column, painting column, credits), wraps the last three with the shared navigation menu
 * and gaze cursor, and puts all four behind a DelegatingStereoRenderer that shows one at a time. A
 * CardboardExhibitController loads the exhibit and each column's assets and reports back through
 * the UI methods implemented here. Trigger pulls move the tour forward, through the tutorial, then
 * the columns, then credits or exit. The shared tourPosition field is the current column; the menu
 * reads it, and asset results for any other position are dropped.
 */
package com.google.android.apps.cultural.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.controller.CardboardExhibitController;
import com.google.android.apps.cultural.cardboard.AudioSynchronizer;
import com.google.android.apps.cultural.cardboard.CardboardEventHandler;
import com.google.android.apps.cultural.cardboard.CardboardGazeCursorRenderer;
import com.google.android.apps.cultural.cardboard.CardboardNavigationMenu;
import com.google.android.apps.cultural.cardboard.CardboardPaintingRenderer;
import com.google.android.apps.cultural.cardboard.CardboardPanoramaImage;
import com.google.android.apps.cultural.cardboard.CardboardPanoramaRenderer;
import com.google.android.apps.cultural.cardboard.CardboardPanoramaViewRenderer;
import com.google.android.apps.cultural.cardboard.CompositeStereoRenderer;
import com.google.android.apps.cultural.cardboard.CreditsRenderer;
import com.google.android.apps.cultural.cardboard.CulturalGlUtils;
import com.google.android.apps.cultural.cardboard.DelegatingStereoRenderer;
import com.google.android.apps.cultural.cardboard.MicroscopeTileProvider;
import com.google.android.apps.cultural.cardboard.TutorialRenderer;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.streetview.TiledPanoMetadata;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.cultural.util.SystemTimeSource;
import com.google.android.apps.cultural.util.TimeSource;
import com.google.android.apps.lightcycle.util.PanoMetadata;
import com.google.android.apps.lightcycle.viewer.Tile;
import com.google.android.apps.lightcycle.viewer.TileProvider;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;

import java.util.List;

/**
 * Activity for viewing an exhibit in Cardboard.
 */
public class CardboardExhibitActivity extends CardboardActivity implements
        CardboardExhibitController.UI, AudioSynchronizer {
  /**
   * Intent extra key; when true, onCreate skips the tutorial screens and starts the exhibit load
   * at once.
   */
  public static final String EXTRA_CARDBOARD_ACTIVE_KEY = "cardboard_active";
  /**
   * Depth handed to the gaze cursor renderer.
   */
  public static final float GAZE_CURSOR_DEPTH = -2.5f;
  private static final String TAG = "ci.CardboardExhibitActivity";
  /**
   * Gates the extra log lines in setTourStopAdapter and startColumnPlayback.
   */
  private static final boolean DEBUG = true;
  private static final int COORDS_PER_VERTEX = 3;
  private static final float CAMERA_Z = 0.01f;
  private static final float Z_NEAR = 0.01f;
  private static final float Z_FAR = 101f;
  private static final long VIBRATE_MILLIS = 50;
  /**
   * Passed negated, as -8, to the painting renderer.
   */
  private static final float THUMB_Z = 8.0f;
  /**
   * Time between opening the exhibit list and finishing this activity.
   */
  private static final long EXIT_TOUR_DELAY_MILLIS = 2000; // 2 seconds.
  private Vibrator vibratorService;
  private CardboardView cardboardView;
  private CardboardPanoramaViewRenderer panoramaViewRenderer;
  private CardboardPaintingRenderer cardboardPaintingRenderer;
  private CreditsRenderer creditsViewRenderer;
  private TutorialRenderer tutorialViewRenderer;
  /**
   * Composite that shows creditsViewRenderer with the navigation menu and gaze cursor, used once
   * the tour passes its last column.
   */
  private CardboardView.StereoRenderer creditsRenderer;

  /**
   * Composite used for panorama columns: panorama, navigation menu and gaze cursor.
   */
  private CardboardView.StereoRenderer painterEngineRenderer;
  private CardboardView.StereoRenderer gazeCursorRenderer;

  /**
   * Composite used for microscope-zoom (painting) columns; shouldAdvanceTour tests for it by
   * reference.
   */
  private CardboardView.StereoRenderer tourGuideRenderer;
  /**
   * Index into the controller's supported columns. A value equal to their count means credits, and
   * a larger one means the tour has ended.
   */
  private int tourPosition;
  /**
   * Created with the activity, so posted asset loads run on the main thread's looper.
   */
  private Handler handler = new Handler();

  private CardboardExhibitController exhibitController;
  private BackgroundServiceProxy backgroundServiceProxy;
  /**
   * One matrix holder shared by the navigation menu and the painting, credits and tutorial
   * renderers.
   */
  private CulturalGlUtils.MatrixHolder matrixHolder = new CulturalGlUtils.MatrixHolder();

  /**
   * Set as the view's renderer; setActiveRenderer picks which of its four children draws.
   */
  private DelegatingStereoRenderer delegatingRenderer;
  private CardboardNavigationMenu.NavigationRenderer navigationRenderer;

  /**
   * Stops audio, opens the exhibit list for the same exhibit, then finishes after
   * EXIT_TOUR_DELAY_MILLIS. The delay is posted on the view, so it runs on the UI thread.
   */
  private void endExhibitPlayback() {
    // Clear the audio best effort
    backgroundServiceProxy.stopAudio();

    startActivity(CardboardExhibitListActivity.createIntent(this, exhibitController.getExhibitId(),
        exhibitController.getMyExhibit()));

    // Finish after a short grace period
    cardboardView.postDelayed(new Runnable() {
      @Override
      public void run() {
        CardboardExhibitActivity.this.finish();
      }
    }, EXIT_TOUR_DELAY_MILLIS);
  }

  /**
   * Creates a blank single-tile panorama used as the initial image.
   */
  private final CardboardPanoramaImage createBlankPanorama() {
    // The zoom-0 size of this metadata becomes the panorama size, which fits the single 512 by 512
    // tile that BlankTileProvider serves.
    TiledPanoMetadata streetviewMetadata = new TiledPanoMetadata(0.0, 0.0, 0.0,
        512, 512, 512, 512, 0.0, 0.0, "");
    PanoMetadata metadata = new PanoMetadata(streetviewMetadata.getImageWidthForZoom(0),
        streetviewMetadata.getImageHeightForZoom(0));
    return new CardboardPanoramaImage(new BlankTileProvider(), metadata);
  }

  /**
   * Serves a 1 by 1 grid of one 512 pixel tile. Each getTile call allocates a fresh, empty ARGB
   * bitmap, whatever x and y are. The maximum texture size it is given is ignored.
   */
  private static class BlankTileProvider implements TileProvider {
    @Override
    public Tile getTile(int x, int y) {
      Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
      return new Tile(bitmap, x, y, 512, 512);
    }

    @Override
    public int getTileSize() {
      return 512;
    }

    @Override
    public int getTileCountX() {
      return 1;
    }

    @Override
    public int getTileCountY() {
      return 1;
    }

    @Override
    public int getLastColumnWidth() {
      return 512;
    }

    @Override
    public int getLastRowHeight() {
      return 512;
    }

    @Override
    public void setMaximumTextureSize(int size) {
    }

    @Override
    public float getScale() {
      return 1.0f;
    }
  }

  /**
   * A null tourPosition leaves "exhibit_pos" out, and onCreate then starts at column 0.
   */
  public static Intent createIntent(Context context, String exhibitId, String exhibitHash,
      boolean myExhibit, Integer tourPosition, boolean launchedInCardboard) {
    Intent intent = new Intent(context, CardboardExhibitActivity.class);
    // Keep this activity out of the history stack.
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.putExtra("exhibit_id", exhibitId);
    intent.putExtra("exhibit_hash", exhibitHash);
    intent.putExtra("my_exhibit", myExhibit);
    intent.putExtra(EXTRA_CARDBOARD_ACTIVE_KEY, launchedInCardboard);
    if (tourPosition != null) {
      intent.putExtra("exhibit_pos", tourPosition);
    }
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cardboard_exhibit);

    cardboardView = (CardboardView) findViewById(R.id.tour_render_view);

    // A homogeneous point (w = 1). The same two arrays are passed to the painting, credits and
    // tutorial renderers.
    final float[] lightPosInWorldSpace = new float[]{2f, 1.5f, -7.75f, 1f};
    final float[] lightPosInEyeSpace = new float[4];

    TimeSource timeSource = new SystemTimeSource();
    // The supplier reads tourPosition each time it is called, so the menu always sees the current
    // column and not a copy taken here.
    CardboardNavigationMenu navigationMenu = new CardboardNavigationMenu(this, matrixHolder,
        new NavigationMenuHandler(), new Supplier<Integer>() {
          @Override
          public Integer get() {
            return tourPosition;
          }
        });
    navigationRenderer = navigationMenu.getRenderer();
    // Starts with a blank panorama so the renderer has an image before the first panorama column
    // loads.
    panoramaViewRenderer =
        new CardboardPanoramaViewRenderer(cardboardView, createBlankPanorama(), this);
    final CardboardView.StereoRenderer cardboardPanoramaRenderer =
        new CardboardPanoramaRenderer(this, panoramaViewRenderer);
    cardboardPaintingRenderer =
        new CardboardPaintingRenderer(null, matrixHolder, lightPosInWorldSpace, lightPosInEyeSpace,
            -THUMB_Z, CAMERA_Z, Z_NEAR, Z_FAR, COORDS_PER_VERTEX, this);
    creditsViewRenderer = new CreditsRenderer(matrixHolder, lightPosInWorldSpace, lightPosInEyeSpace,
        CAMERA_Z, Z_NEAR, Z_FAR, this);
    tutorialViewRenderer = new TutorialRenderer(matrixHolder, lightPosInWorldSpace,
        lightPosInEyeSpace, CAMERA_Z, Z_NEAR, Z_FAR, this, timeSource);

    // The gaze cursor gets these four handlers so that gaze-driven events reach the tutorial,
    // panorama, menu and credits.
    List<CardboardEventHandler> eventHandlers = ImmutableList.<CardboardEventHandler>of(
        tutorialViewRenderer, panoramaViewRenderer, navigationRenderer, creditsViewRenderer);
    gazeCursorRenderer = new CardboardGazeCursorRenderer(this, eventHandlers, GAZE_CURSOR_DEPTH);

    // Each composite includes navigationRenderer and gazeCursorRenderer, so the menu and cursor
    // appear in every mode except the bare tutorial.
    painterEngineRenderer = new CompositeStereoRenderer(ImmutableList.<CardboardView.StereoRenderer>of(
        cardboardPanoramaRenderer, navigationRenderer, gazeCursorRenderer));

    tourGuideRenderer = new CompositeStereoRenderer(ImmutableList.<CardboardView.StereoRenderer>of(
        cardboardPaintingRenderer, navigationRenderer, gazeCursorRenderer));

    creditsRenderer = new CompositeStereoRenderer(ImmutableList.<CardboardView.StereoRenderer>of(
        creditsViewRenderer, navigationRenderer, gazeCursorRenderer));
    // The tutorial renderer is also made active again while a column loads, in
    // loadAssetsAndArrangeNotification.
    delegatingRenderer = new DelegatingStereoRenderer(
        ImmutableList.<CardboardView.StereoRenderer>of(tutorialViewRenderer, painterEngineRenderer,
            tourGuideRenderer, creditsRenderer));
    // The textures are made once, so the GL context that holds them is kept over a pause.
    cardboardView.setPreserveEGLContextOnPause(true);
    cardboardView.setRenderer(delegatingRenderer);

    setCardboardView(cardboardView);

    // Used for the short buzz on every trigger pull.
    vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    // create backgroundServiceProxy and bind
    CulturalApplication culturalApp = CulturalApplication.get(this);
    backgroundServiceProxy = new BackgroundServiceProxy(culturalApp);
    // After binding, any audio still playing is stopped and the default audio cleared, so nothing
    // from earlier plays over the tour.
    backgroundServiceProxy.bind(this);
    backgroundServiceProxy.stopAudio();

    backgroundServiceProxy.clearDefaultAudio();
    String exhibitMetaUri =
        getIntent().getStringExtra("exhibit_id");
    String exhibitHash = getIntent().getStringExtra("exhibit_hash");
    boolean myExhibit =
        getIntent().getBooleanExtra("my_exhibit", false);
    // Defaults to column 0 when the intent carries no position.
    updateTourPosition(
        getIntent().getIntExtra("exhibit_pos", 0));
    boolean launchedInCardboard = getIntent().getBooleanExtra(EXTRA_CARDBOARD_ACTIVE_KEY, false);
    exhibitController =
        new CardboardExhibitController(exhibitMetaUri, exhibitHash, myExhibit);
    exhibitController.setUiBackgroundExecutor(culturalApp.getUiBackgroundExecutorService());
    exhibitController.setMainExecutor(culturalApp.getMainExecutor_2());
    exhibitController.setBackgroundService(backgroundServiceProxy);
    // From here on the controller calls back through this activity's CardboardExhibitController.UI
    // methods, such as setTourStopAdapter and showErrorDialog.
    exhibitController.bindUI(this);

    // Skip the tutorial screens and start loading the exhibit immediately if Cardboard is already
    // active. Otherwise this happens in onCardboardTrigger() once the tutorial is complete.
    if (launchedInCardboard) {
      tutorialViewRenderer.skipTutorialScreens();
      exhibitController.loadExhibitIfNotLoaded();
    }
  }

  @Override
  public void onResume() {
    Log.d(TAG, "#onResume");
    super.onResume();
    // Audio follows the activity lifecycle: it resumes here and pauses in onPause.
    backgroundServiceProxy.playAudio();
  }

  @Override
  public void onPause() {
    Log.d(TAG, "#onPause");
    super.onPause();
    backgroundServiceProxy.pauseAudio();
  }

  @Override
  protected void onDestroy() {
    // clear the audio best effort
    backgroundServiceProxy.stopAudio();
    // The service is unbound and the UI unbound from the controller before super.onDestroy.
    backgroundServiceProxy.unbind(this);
    exhibitController.unbindUI();
    super.onDestroy();
  }

  @Override
  public void showErrorDialog() {
    showErrorAndFinishActivity(R.string.network_error_message);
  }

  /**
   * Back steps one column and reloads it, and does nothing at column 0. Home ends the tour.
   */
  private class NavigationMenuHandler
      implements CardboardNavigationMenu.CardboardNavigationMenuHandler {
    @Override
    public void backButtonPressed() {
      if (tourPosition > 0) {
        updateTourPosition(tourPosition - 1);
        loadAssetsAndArrangeNotification(tourPosition);
      }
    }

    @Override
    public void homeButtonPressed() {
      endExhibitPlayback();
    }
  }

  private void updateTourPosition(int newTourPosition) {
    tourPosition = newTourPosition;
  }

  /**
   * Shows the tutorial renderer while the column loads. The load starts in a posted Runnable, so
   * the renderer switch takes effect first. On success notifyAssetLoadCompletion decides whether
   * the result is still wanted; on failure an error dialog finishes the activity.
   */
  private void loadAssetsAndArrangeNotification(final int position) {
    Log.i(TAG, "Starting asset load for: " + position);
    delegatingRenderer.setActiveRenderer(tutorialViewRenderer);
    handler.post(new Runnable() {
      @Override
      public void run() {
        ListenableFuture<CardboardExhibitController.CardboardAssetLoadResult> assetFuture =
            exhibitController.loadAssetForColumn(position);
        Futures.addCallback(
            assetFuture, new FutureCallback<CardboardExhibitController.CardboardAssetLoadResult>() {
              @Override
              public void onSuccess(CardboardExhibitController.CardboardAssetLoadResult result) {
                notifyAssetLoadCompletion(position, result);
              }

              @Override
              public void onFailure(Throwable t) {
                Log.e(TAG, "Failed to load assets: " + position + "1");
                showErrorAndFinishActivity(R.string.network_error_message);
              }
            });
      }
    });
  }

  @Override
  public void setTourStopAdapter(ExhibitData exhibitMetadata) {
    if (DEBUG) {
      Log.d(TAG, "Notified that exhibit load complete");
    }
    // An exhibit with no supported columns cannot be toured, so an error is shown and the activity
    // finishes.
    if (exhibitController.getSupportedExhibitColumns().isEmpty()) {
      showErrorAndFinishActivity(R.string.cardboard_tour_unsupported);
    } else {
      // A long press on the view acts as a trigger pull. It is wired only once the exhibit has at
      // least one supported column.
      cardboardView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          onCardboardTrigger();
          return true;
        }
      });
      loadAssetsAndArrangeNotification(tourPosition);
    }
  }

  public void notifyAssetLoadCompletion(
      int pos, CardboardExhibitController.CardboardAssetLoadResult assetLoadResult) {
    // Drops results that no longer match the current column. Example: a load for position 3
    // starts, then back moves tourPosition to 2; when 3's result arrives, 3 != 2, so it is ignored
    // and 2's own load wins.
    int finalPos = tourPosition;
    Log.i(TAG, "#notifyAssetLoadCompletion: " + pos + ", pos: " + finalPos);
    if (pos != finalPos) {
      return;
    }
    startColumnPlayback(tourPosition, assetLoadResult);
  }

  private void startColumnPlayback(
      int position, CardboardExhibitController.CardboardAssetLoadResult assetLoadResult) {
    if (DEBUG) {
      Log.i(TAG, "#startColumnPlayback: " + position);
    }
    boolean startAudioImmediately = true;
    // Panorama column. The view is rotated by the Street View heading minus the panorama's yaw
    // offset; for example, heading 90 and yaw offset 30 give 60 degrees.
    if (assetLoadResult.getPanorama() != null) {
      PanoAssetData panoAssetData = (PanoAssetData) exhibitController.getSupportedExhibitColumns()
          .get(position)
          .getAssetData();

      double headingOffset =
          panoAssetData.getStreetView().getHeading() - assetLoadResult.getPanorama().getPanoYawOffsetDegrees();
      panoramaViewRenderer.setImage(
          assetLoadResult.getPanorama(), (float) headingOffset, panoAssetData.getAnnotations());
      delegatingRenderer.setActiveRenderer(painterEngineRenderer);
    } else if (assetLoadResult.getMicroscopeZoom() != null) {
      cardboardPaintingRenderer.clearMetadata();
      AssetColumnData assetColumnData = assetLoadResult.getAssetColumnData();
      if (assetColumnData != null) {
        String title = assetColumnData.getMetadataData().getTitleHtml();
        String subtitle = Strings.nullToEmpty(
            assetColumnData.getMetadataData().getCreatorHtml(getResources().getString(R.string.author_separator)));
        // Title and subtitle are set only when the title is non-empty; a null creator line becomes
        // "".
        if (!Strings.isNullOrEmpty(title)) {
          cardboardPaintingRenderer.setMetadata(title, subtitle);
        }
      }
      // The tile provider fetches through the background service, and the left eye's maximum field
      // of view is passed to the painting renderer.
      cardboardPaintingRenderer.setTileProvider(
          new MicroscopeTileProvider(backgroundServiceProxy,
              CulturalBitmapFactory.INSTANCE, assetLoadResult.getMicroscopeZoom()),
          assetLoadResult.getMicroscopeZoom().getMicroscopeZoom(),
          cardboardView.getCardboardDeviceParams().getLeftEyeMaxFov());
      delegatingRenderer.setActiveRenderer(tourGuideRenderer);

      // Audio for painting columns is not started here.
      startAudioImmediately = false;
    } else {
      Log.e(TAG, "Got a null asset data when loading");
      showErrorAndFinishActivity(R.string.network_error_message);
    }

    if (startAudioImmediately) {
      exhibitController.playAudioForColumn(position);
    }
  }

  /**
   * Posted to the view's thread so it can be called from future callbacks. Pressing OK finishes
   * the activity.
   */
  private void showErrorAndFinishActivity(final int messageResourceId) {
    cardboardView.post(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CardboardExhibitActivity.this);
        dialogBuilder.setTitle(R.string.cardboard_error_title).setMessage(messageResourceId);
        dialogBuilder.setPositiveButton(
            CardboardExhibitActivity.this.getResources().getString(R.string.error_dialog_ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                CardboardExhibitActivity.this.finish();
              }
            });
        dialogBuilder.create().show();
      }
    });
  }

  /**
   * Outside painting mode the tour always advances. In painting mode the painting renderer
   * decides, and it is asked only then, because || stops once the first test is true.
   */
  private boolean shouldAdvanceTour() {
    return delegatingRenderer.getActiveRenderer() != tourGuideRenderer ||
        cardboardPaintingRenderer.onCardboardTrigger();
  }

  /**
   * Called when the Cardboard trigger is pulled. Advances the tutorial or the tour.
   */
  @Override
  public void onCardboardTrigger() {
    // Every trigger buzzes, whether or not it changes anything.
    vibratorService.vibrate(VIBRATE_MILLIS);
    // While the tutorial runs, triggers only advance it. The exhibit load starts on the pull that
    // completes it, unless onCreate already started it.
    if (!tutorialViewRenderer.isTutorialComplete()) {
      tutorialViewRenderer.onCardboardTrigger();
      // if tutorial screens completed, start downloading exhibit
      if (tutorialViewRenderer.isTutorialComplete()) {
        Log.d(TAG, "Tutorial complete. Starting exhibit load");
        exhibitController.loadExhibitIfNotLoaded();
      }
    } else if (!panoramaViewRenderer.onCardboardTrigger() && !navigationRenderer.onCardboardTrigger()) {
      // Null columns means the exhibit has not finished loading, so the trigger is ignored.
      if (exhibitController.getSupportedExhibitColumns() == null || !shouldAdvanceTour()) {
        return;
      }
      // Move the tourPosition to the next picture.
      updateTourPosition(tourPosition + 1);
      // Example with 5 columns (0 to 4): a trigger at 4 gives 5, equal to the count, so credits
      // show. A trigger in credits mode gives 6, more than 5, so playback ends.
      if (tourPosition == exhibitController.getSupportedExhibitColumns().size()) {
        // Show credits or exit if showing credits is not possible.
        String credits = exhibitController.getCreditsHtml();
        // Credits are shown only when both credits and title are non-empty; both are turned from
        // HTML into plain text. Otherwise the tour ends at once.
        if (credits != null && !Strings.isNullOrEmpty(credits)
                && !Strings.isNullOrEmpty(exhibitController.getTitleHtml())) {
          creditsViewRenderer.setCredits(Html.fromHtml(exhibitController.getTitleHtml()).toString(),
                  Html.fromHtml(credits).toString());
          delegatingRenderer.setActiveRenderer(creditsRenderer);
        } else {
          endExhibitPlayback();
        }
      } else {
        if (tourPosition > exhibitController.getSupportedExhibitColumns().size()) {
          // Tour should have ended.
          endExhibitPlayback();
        } else {
          loadAssetsAndArrangeNotification(tourPosition);
        }
      }
    }
  }

  /**
   * Plays audio for the current column. Painting columns depend on this, since startColumnPlayback
   * does not start their audio.
   */
  @Override
  public void startAudioTrack() {
    exhibitController.playAudioForColumn(tourPosition);
  }
}
