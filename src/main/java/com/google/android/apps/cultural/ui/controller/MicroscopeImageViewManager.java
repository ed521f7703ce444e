package com.google.android.apps.cultural.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetDataGetter;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.MicroscopePyramidUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protos.micro.cultural;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/** Controller class to display a zoomable, scrollable microscope image. */
public class MicroscopeImageViewManager implements Controller<MicroscopeImageViewManager, MicroscopeImageViewManager.UI> {

  /**
   * When true, enables extra debug output for this controller; it is a compile-time constant.
   */
  private static final boolean DEBUG = false;
  private static final String TAG = "ci.MicroscopeViewerMgr";

  /** Interface for the view component of this controller. */
  public static interface UI extends Controller.UI<MicroscopeImageViewManager> {

    /** Request a UI redraw. */
    void redraw();

    /** Set the view matrix. From this, the view will translate the tile. */
    void setViewMatrix(Matrix viewMatrix);

    /** Displays the list of tiles. */
    void displayTiles(Collection<MicroscopeTile> tiles);

    /** Animate the transition to a given state. */
    void animateTransition(cultural.MicroscopeZoom newState, int durationInMs);
  }

  // A structure to store a position of a tile.
  private static class TilePosition {
    public final int x;
    public final int y;
    public final int z;

    public TilePosition(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(x, y, z);
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof TilePosition)) {
        return false;
      }

      if(other == this ) {
        return true;
      } else {
        TilePosition o = (TilePosition) other;
        return (this.x == o.x && this.y == o.y && this.z == o.z);
      }
    }
  }

  // Interface to notify the listener of a zoom event.
  public interface OnMicroscopeZoomListener {
    public void onZoom(int percentage);
  }

  // Structure to hold microscope tile data.
  public class MicroscopeTile {

    private Bitmap bitmap;
    // A matrix that represent the transformation from the view to the tile position.
    private final Matrix matrix;
    // The dimension of the tile that should be shown 
    private RectF cropRect;

    // A future that is set if there is a download in progress.
    private AtomicReference<ListenableFuture<Bitmap>> pendingFuture = new AtomicReference<>();
    public final TilePosition position;
    private boolean dirty;

    public MicroscopeTile(ListenableFuture<Bitmap> futureBitmap,
                          TilePosition position,
                          int emptyPelsX,
                          int emptyPelsY,
                          int tileWidth,
                          int tileHeight) {
      pendingFuture.set(futureBitmap);

      Futures.addCallback(futureBitmap, new FutureCallback<Bitmap>() {
        @Override
        public void onSuccess(Bitmap bitmap) {
          pendingFuture.set(null);
          MicroscopeTile.this.bitmap = bitmap;

          // A null bitmap leaves the tile with no bitmap and no crop, but the UI is still asked to
          // redraw.
          if (bitmap != null) {
            // Make sure to display the full bitmap without scaling.
            MicroscopeTile.this.bitmap.setDensity(Bitmap.DENSITY_NONE);

            // Only the last column or row of a level carries padding, and the crop trims it: a
            // 256-pixel-wide bitmap with 40 empty pixels gives a crop width of 216. cropRect stays
            // null when there is no padding.
            if (emptyPelsX != 0 || emptyPelsY != 0) {
              MicroscopeTile.this.cropRect =
                  new RectF(0, 0, bitmap.getWidth() - (float) emptyPelsX,
                            bitmap.getHeight() - (float) emptyPelsY);
            }
          }
          if (ui != null) {
            ui.redraw();
          }
        }

        @Override
        public void onFailure(Throwable e) {
          pendingFuture.set(null);
          // Cancellation is expected when a tile scrolls out of view, so it is not logged as an
          // error.
          if (!(e instanceof CancellationException)) {
            Log.e(TAG, String.format("Failed to load tile (%d, %d, %d)",
                  position.x, position.y, position.z), e);
          }
        }
      }, mainThreadExecutor);
      // Tiles at level z are scaled by 2^-z and placed on a grid of the scaled tile size. For
      // example, z=1 with 256x256 tiles gives scale 0.5, and tile (3, 2) is translated to (384,
      // 256).
      matrix = new Matrix();
      final float tileTranslationX = (float) Math.pow(2, -position.z) * tileWidth;
      final float tileTranslationY = (float) Math.pow(2, -position.z) * tileHeight;
      matrix.setScale((float) Math.pow(2, -position.z), (float) Math.pow(2, -position.z));
      matrix.postTranslate(position.x * tileTranslationX, position.y * tileTranslationY);
      this.position = position;
    }

    public Bitmap getBitmap() {
      return bitmap;
    }

    public Matrix getMatrix() {
      return matrix;
    }

    public RectF getCropRect() {
      return cropRect;
    }

    // Request the cancellation of a pending image download
    public void cancelDownload() {
      ListenableFuture<Bitmap> fut = pendingFuture.get();
      if (fut != null) {
        // false lets a load that is already running finish rather than interrupting it.
        fut.cancel(false);
      }
    }
  }

  // The Image description
  private final MicroscopeZoomAssetData asset;

  // Width and height of tile dimensions (obtained from the pyramid)
  private int tileWidth;
  private int tileHeight;

  // The list of bitmap tiles indexed by position.
  private final Map<TilePosition, MicroscopeTile> microscopeTiles;

  private final BackgroundServiceProxy backgroundService;

  private final CulturalBitmapFactory bitmapFactory;

  // An object that represents the pyramid state.
  private final MicroscopePyramidUtil state;

  // Bridge to the view. Null if detached.
  private UI ui;

  /**
   * This one instance is handed to the UI in bindUI and changed in place by prepareDraw, so the
   * view always reads the current transform.
   */
  private final Matrix viewMatrix = new Matrix();

  private final Executor mainThreadExecutor;

  // Initial state to set.
  private cultural.MicroscopeZoom initialZoom;

  // Boolean mark if the base token for microscope images is ready.
  private boolean tokenReady = false;

  // The base token if we need to secure access.
  private String token = null;

  // A listener for recording zoom changes.
  private OnMicroscopeZoomListener listener;

  public MicroscopeImageViewManager(
      MicroscopeZoomAssetData imageAsset,
      BackgroundServiceProxy backgroundService,
      CulturalBitmapFactory bitmapFactory,
      Executor mainThreadExecutor) {
    this.asset = Preconditions.checkNotNull(imageAsset);
    this.microscopeTiles = new LinkedHashMap<>();
    this.backgroundService = Preconditions.checkNotNull(backgroundService);
    this.bitmapFactory = Preconditions.checkNotNull(bitmapFactory);
    this.initialZoom = Preconditions.checkNotNull(imageAsset.getMicroscopeZoom());
    this.mainThreadExecutor = Preconditions.checkNotNull(mainThreadExecutor);
    this.state = new MicroscopePyramidUtil();
  }

  public static MicroscopeImageViewManager create(
      AssetColumnData assetData,
      BackgroundServiceProxy backgroundService,
      CulturalBitmapFactory bitmapFactory,
      Executor mainThreadExecutor) {

    Preconditions.checkNotNull(backgroundService);
    Preconditions.checkNotNull(bitmapFactory);
    Preconditions.checkNotNull(mainThreadExecutor);

    return new Builder(backgroundService, bitmapFactory, mainThreadExecutor)
        .get(assetData.getAssetData());
  }

  public void setOnZoomListener(OnMicroscopeZoomListener listener) {
    this.listener = listener;
  }

  // Restore an image state from a ZoomState object.
  public void restoreState(cultural.MicroscopeZoom zoom) {
    // Before the pyramid info has loaded, the state is kept and applied when init's callback calls
    // restoreState(initialZoom).
    if (!state.isReady()) {
      initialZoom = zoom;
    } else {
      state.restoreState(zoom);
    }
  }

  // Get the current zoom state.
  public cultural.MicroscopeZoom getCurrentState() {
    return (state.isReady()) ? state.getCurrentState() : null;
  }

  public boolean isZoomedIn() {
    return state.isZoomedIn();
  }

  // Set the display dimension for the image.
  public void setDimensions(int width, int height) {
    state.setDimensions(width, height);
    // Re-applies the current state, or the initial one if not ready yet, so the new dimensions
    // take effect without losing position.
    state.restoreState(state.isReady() ? getCurrentState() : initialZoom);
  }

  // Scroll by a given delta.
  public void scroll(float distanceX, float distanceY) {
    if (state.isReady()) {
      state.scroll(distanceX, distanceY);
      ui.redraw();
    }
  }

  // Zoom keeping a given point fixed.
  public void zoom(float focusX, float focusY, float scale) {
    if (state.isReady()) {
      state.zoom(focusX, focusY, scale);

      if (listener != null) {
        listener.onZoom(getZoomAsPercentage());
      }

      ui.redraw();
    }
  }

  /**
   * Linear position between min and max zoom: min 1, max 5, current 3 gives 50.
   */
  public int getZoomAsPercentage() {
    float currentZoom = state.getCurrentZoom();
    float totalZoomRange = state.getMaxZoomLevel() - state.getMinZoomLevel();
    float minZoom = state.getMinZoomLevel();

    return (int) (((currentZoom - minZoom) / totalZoomRange) * 100);
  }

  // Animate the current transition to the new zoom state in a given number of milliseconds.
  public void animateTransition(cultural.MicroscopeZoom newZoomState, int millis) {
    if ((ui == null) || (!state.isReady())) {
      restoreState(newZoomState);
    } else {
      ui.animateTransition(newZoomState, millis);
    }
  }

  public void setNewState(cultural.MicroscopeZoom newState) {
    restoreState(newState);
    Log.d(TAG, "Setting state " + newState);
    if (ui != null) {
      ui.redraw();
    }
  }

  // Updates the view matrix and creates or cancels tile downloads for the visible tiles.
  public void prepareDraw() {
    // Update the view matrix
    viewMatrix.setScale(state.getCurrentZoom(), state.getCurrentZoom());
    // The scale is set first and the translation added after it, so currentX and currentY act as
    // unscaled offsets.
    viewMatrix.postTranslate(state.getCurrentX(), state.getCurrentY());

    computeVisibleTiles();
  }

  private Collection<MicroscopeTile> computeVisibleTiles() {
    ExtraPreconditions.checkMainThread();
    // No tiles are requested until the token is known or its request has failed, so a secured
    // asset is not fetched with a null token too early.
    if ((state == null) || (!tokenReady)) {
      return microscopeTiles.values();
    }

    // Mark all tiles as dirty until we load the visible ones
    for (MicroscopeTile tile : microscopeTiles.values()) {
      tile.dirty = true;
    }

    state.executeForVisibleTiles(new MicroscopePyramidUtil.VisibleTileFunction() {
      @Override
      public void call(cultural.mobile.PyramidLevel level, int col, int row, int lvl) {
        final TilePosition pos = new TilePosition(col, row, lvl);

        if(!microscopeTiles.containsKey(pos)) {
          // Padding applies only to the last column and last row of the level.
          int emptyPelsX = (col == level.getNumTilesX() - 1) ? level.getEmptyPelsX() : 0;
          int emptyPelsY = (row == level.getNumTilesY() - 1) ? level.getEmptyPelsY() : 0;

          MicroscopeTile tile = new MicroscopeTile(
              backgroundService.getMicroscopeTile(bitmapFactory,
                                                  asset,
                                                  pos.x,
                                                  pos.y,
                                                  pos.z,
                                                  token),
              pos,
              emptyPelsX,
              emptyPelsY,
              tileWidth,
              tileHeight);

          tile.dirty = false;
          microscopeTiles.put(pos, tile);                            
        } else {
          microscopeTiles.get(pos).dirty = false;
        }
      }
    });

    Iterator<Map.Entry<TilePosition, MicroscopeTile>> entries = microscopeTiles.entrySet().iterator();
    // Removal goes through the iterator so the map can shrink while it is being walked.
    while (entries.hasNext()) {
      Map.Entry<TilePosition, MicroscopeTile> entry = entries.next();
      MicroscopeTile tile = entry.getValue();
      if (tile.dirty) {
        tile.cancelDownload();
        bitmapFactory.free(tile.bitmap);
        entries.remove();
      }
    }

    // This is a live view of the map, so the collection given to displayTiles in bindUI follows
    // these additions and removals.
    return microscopeTiles.values();
  }

  @Override
  public void bindUI(UI previewUI) {
    Preconditions.checkNotNull(backgroundService);

    this.ui = Preconditions.checkNotNull(previewUI);
    // The UI gets the live tile collection and the shared matrix before the pyramid is loaded;
    // later changes reach it without calling these again.
    this.ui.displayTiles(microscopeTiles.values());
    this.ui.setViewMatrix(viewMatrix);

    ui.redraw();
    // Runs on every bind, so each bind requests the pyramid info and, for secured assets, the
    // token again.
    init();
  }

  @Override
  public void unbindUI() {
    ExtraPreconditions.checkMainThread();
    ui = null;
  }

  public void viewIsNoLongerVisible() {
    ExtraPreconditions.checkMainThread();

    // Release all the images in the cache
    for (MicroscopeTile tile : microscopeTiles.values()) {
      tile.cancelDownload();
      if (tile.bitmap != null) {
        bitmapFactory.free(tile.bitmap);
      }
    }

    microscopeTiles.clear();
  }

  // Asynchronously collects the tile info from the metadata.
  private void init() {
    // Obtain the tile info
    ListenableFuture<cultural.mobile.TileInfo> futureTileInfo = backgroundService.getImagePyramid(asset);
    // Runs on mainThreadExecutor so state and tile sizes change on the main thread, matching the
    // checks in computeVisibleTiles.
    Futures.addCallback(futureTileInfo, new FutureCallback<cultural.mobile.TileInfo>() {
      @Override
      public void onSuccess(cultural.mobile.TileInfo info) {
        tileWidth = info.getTileWidth();
        tileHeight = info.getTileHeight();

        // Keeps the current position when the pyramid was already loaded by an earlier bind.
        cultural.MicroscopeZoom zoom = state.isReady() ? state.getCurrentState() : initialZoom;
        state.setTileInfo(info);
        // Applies any zoom passed to restoreState before the pyramid was ready, or the current one.
        state.restoreState(zoom);

        if (ui != null) {
          ui.redraw();
        }
      }

      @Override
      public void onFailure(Throwable e) {
        Log.w(TAG, "Error in loading the pyramid info", e);
      }
    }, mainThreadExecutor);

    if (asset.isSecured()) {
      ResourceKey resourceKey = asset.getResourceKey();

      // Obtain the base token if the asset is secured
      ListenableFuture<String> futureToken = backgroundService.getMicroscopeToken(
          resourceKey.getExhibitId(),
          resourceKey.getExhibitHash(),
          resourceKey.getAssetId());
      Futures.addCallback(futureToken, new FutureCallback<String>() {
        @Override
        public void onSuccess(String receivedToken) {
          // Cache the token and notify the view that it can redraw the tiles.
          token = receivedToken;
          tokenReady = true;
          if (ui != null) {
            ui.redraw();
          }
        }

        @Override
        public void onFailure(Throwable e) {
          // Log the error and let tiles load without a token.
          Log.e(TAG, "Error in loading the base token", e);
          tokenReady = true;
          if (ui != null) {
            ui.redraw();
          }
        }
      }, mainThreadExecutor);
    } else {
      tokenReady = true;
    }
  }

  // A builder to create a MicroscopeImageViewManager instance.
  private static class Builder extends AssetDataGetter<MicroscopeImageViewManager> {

    final BackgroundServiceProxy backgroundService;
    final CulturalBitmapFactory bitmapFactory;
    final Executor mainThreadExecutor;

    public Builder(BackgroundServiceProxy backgroundService,
                   CulturalBitmapFactory bitmapFactory,
                   Executor mainThreadExecutor) {
      this.backgroundService = backgroundService;
      this.bitmapFactory = bitmapFactory;
      this.mainThreadExecutor = mainThreadExecutor;
    }

    @Override
    public boolean handlePano(PanoAssetData assetData) {
      return true;
    }

    @Override
    public boolean handleMicroscopeZoom(MicroscopeZoomAssetData assetData) {
       setValue(new MicroscopeImageViewManager(assetData,
                                               backgroundService,
                                               bitmapFactory,
                                               mainThreadExecutor));
      return true;
    }

    @Override
    public boolean handleVideo(VideoAssetData assetData) {
      return true;
    }
  }
}
