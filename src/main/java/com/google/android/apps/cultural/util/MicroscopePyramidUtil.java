package com.google.android.apps.cultural.util;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.protos.micro.cultural;

/**
 * Manages the image pyramid - dimensions, which tiles should be displayed, etc.
 * Most methods must be called on the thread that created the instance.
 */
public class MicroscopePyramidUtil {

    private final MicroscopeImageViewManagerState state =
            new MicroscopeImageViewManagerState(0, 0, 1f);
    /**
     * Captured at construction. checkArgument throws IllegalArgumentException when a guarded
     * method runs on another thread.
     */
    private final Thread thread = Thread.currentThread();
    private cultural.mobile.TileInfo tileInfo;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Zoom is measured in level-0 units, and each level's pixels are scaled by 2^-level. At zoom
     * 1, a level-2 image 4000 px wide spans 1000 px. Higher zoom selects higher level indices.
     */
    private int currentPyramidLevel = 0;

    public void setTileInfo(cultural.mobile.TileInfo tileInfo) {
        this.tileInfo = tileInfo;
    }

    public void restoreState(cultural.MicroscopeZoom zoom) {
        checkArgument(Thread.currentThread() == thread);
        if (tileInfo != null) {
            // Reset puts zoom at 1 and the origin at 0,0, so zoom(0, 0, s) below lands on s
            // (clamped) without shifting.
            state.reset();
            int bottomPyramidLevel = tileInfo.getPyramidLevelCount() - 1;
            // Inverts getSizeWidth = surface / imageWidth, using the bottom level's width times
            // 2^-bottom as the level-0 width. Surface 1000, size 0.25, bottom level 3 of 8000 px:
            // 1000*8/(0.25*8000) = zoom 4.
            double zoomWidth
                    = (double) (surfaceWidth) * Math.pow(2, bottomPyramidLevel) / (zoom.getSizeWidth()
                    * (tileInfo.getPyramidLevel(bottomPyramidLevel).getNumTilesX()
                    * tileInfo.getTileWidth()
                    - tileInfo.getPyramidLevel(bottomPyramidLevel).getEmptyPelsX()));

            double zoomHeight
                    = (double) (surfaceHeight) * Math.pow(2, bottomPyramidLevel)
                    / (zoom.getSizeHeight()
                            * (tileInfo.getPyramidLevel(bottomPyramidLevel).getNumTilesY()
                            * tileInfo.getTileHeight()
                            - tileInfo.getPyramidLevel(bottomPyramidLevel).getEmptyPelsY()));

            // The smaller ratio keeps both saved extents on screen.
            zoom(0, 0, (float)Math.min(zoomWidth, zoomHeight));

            // Puts the saved relative position at the screen centre. This must run after zoom so
            // the image size reflects the new zoom.
            float scrollWidth = surfaceWidth / 2 - zoom.getXPosition() * getImageWidth(
                    currentPyramidLevel);
            float scrollHeight = surfaceHeight / 2 - zoom.getYPosition() * getImageHeight(
                    currentPyramidLevel);
            scroll(scrollWidth, scrollHeight);
        }
    }

    public cultural.MicroscopeZoom getCurrentState() {
        checkArgument(Thread.currentThread() == thread);
        cultural.MicroscopeZoom zoom = new cultural.MicroscopeZoom();
        // Stored as zoom minus 1. restoreState does not read it back; it rebuilds zoom from the
        // size fields.
        zoom.setZoom(state.currentZoom - 1);
        // The fraction of the image under the screen centre: surface 1000, currentX -500 and image
        // 2000 give (500+500)/2000 = 0.5. surfaceWidth / 2 is integer division.
        zoom.setXPosition(
                (surfaceWidth / 2 - state.currentX) / getImageWidth(currentPyramidLevel));
        zoom.setYPosition(
                (surfaceHeight / 2 - state.currentY) / getImageHeight(currentPyramidLevel));
        // The visible fraction of the image; it exceeds 1 when the image is narrower than the
        // screen.
        zoom.setSizeWidth(surfaceWidth / getImageWidth(currentPyramidLevel));
        zoom.setSizeHeight(surfaceHeight / getImageHeight(currentPyramidLevel));
        return zoom;
    }

    /**
     * Returns true if the image is currently zoomed in.
     *
     * @return True if the image is currently zoomed in.
     */
    public boolean isZoomedIn() {
        // Exact float comparison works because zoom clamps to exactly getMinZoomLevel. The minimum
        // depends on surface size and requires tileInfo.
        return state.currentZoom != getMinZoomLevel();
    }

    /**
     * Sets the dimensions of the current view (e.g. the dimensions of the GLSurfaceView). This
     * should be called on the surface resize.
     */
    public void setDimensions(int width, int height) {
        checkArgument(Thread.currentThread() == thread);
        // Position and zoom are not re-clamped here; the next scroll or zoom does that.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    /**
     * Scrolls the image by given params. In a dimension where the image is smaller than the view
     * it is centered. Must be called on the thread that created the instance.
     */
    public void scroll(float dx, float dy) {
        checkArgument(Thread.currentThread() == thread);

        // dx is applied first, then centring or clamping may override it.
        state.currentX += dx;

        float imageWidth = getImageWidth(currentPyramidLevel);
        float imageHeight = getImageHeight(currentPyramidLevel);

        // If image not yet as wide as the screen it should be centered.
        if (imageWidth < surfaceWidth) {
            state.currentX = (surfaceWidth - imageWidth) / 2f;
        }
        else {
            // Keeps currentX within [surfaceWidth - imageWidth, 0] so no gap shows at either edge.
            // Surface 1000 and image 3000 allow -2000 to 0.
            if (state.currentX > 0) {
                state.currentX = 0;
            }
            else if (state.currentX < surfaceWidth - imageWidth) {
                state.currentX = Math.min(0, surfaceWidth - imageWidth);
            }
        }

        state.currentY += dy;
        if (imageHeight < surfaceHeight) {
            // If image not yet as high as the screen it should be centered.
            state.currentY = (surfaceHeight - imageHeight) / 2f;
        }
        else {
            if (state.currentY > 0) {
                state.currentY = 0;
            }
            else if (state.currentY < surfaceHeight - imageHeight) {
                state.currentY = Math.min(surfaceHeight - imageHeight, 0);
            }
        }
    }

    /**
     * Zooms the image around the focus point. Must be called on the thread that created the
     * instance.
     */
    public void zoom(float focusX, float focusY, float scale) {
        checkArgument(Thread.currentThread() == thread);

        // Shifts the origin so the image point under the focus stays put, since f - newX = s(f -
        // x). Focus 500, x 0 and scale 2 give x = -500.
        float dx = (1 - scale) * (focusX - state.currentX);
        float dy = (1 - scale) * (focusY - state.currentY);

        float oldZoom = state.currentZoom;
        state.currentZoom *= scale;
        if (state.currentZoom < getMinZoomLevel()) {
            state.currentZoom = getMinZoomLevel();
            currentPyramidLevel = getTargetPyramidLevel();
            // Re-clamps or centres the position for the clamped image size.
            scroll(0, 0);
        }
        else if (state.currentZoom > getMaxZoomLevel()) {
            // The level is updated before scroll, because scroll reads the image size at
            // currentPyramidLevel.
            currentPyramidLevel = getTargetPyramidLevel();
            state.currentZoom = getMaxZoomLevel();
            // Scale is recomputed from the clamped zoom so the focus point stays fixed under the
            // zoom actually applied.
            scale = state.currentZoom / oldZoom;
            dx = (1 - scale) * (focusX - state.currentX);
            dy = (1 - scale) * (focusY - state.currentY);
            scroll(dx, dy);
        }
        else {
            currentPyramidLevel = getTargetPyramidLevel();
            scroll(dx, dy);
        }
    }

    /**
     * Returns the entire image width at given pyramid level and current zoom level.
     */
    private float getImageWidth(int pyramidLevel) {
        return (float) ((tileInfo.getPyramidLevel(pyramidLevel).getNumTilesX()
                * tileInfo.getTileWidth()
                - tileInfo.getPyramidLevel(pyramidLevel).getEmptyPelsX()) * Math.pow(2,
                -pyramidLevel) * state.currentZoom);
    }

    /**
     * Returns the entire image height at given pyramid level and current zoom level.
     */
    private float getImageHeight(int pyramidLevel) {
        return (float) ((tileInfo.getPyramidLevel(pyramidLevel).getNumTilesY()
                * tileInfo.getTileHeight()
                - tileInfo.getPyramidLevel(pyramidLevel).getEmptyPelsY()) * Math.pow(2,
                -pyramidLevel) * state.currentZoom);
    }

    /**
     * Method iterates over tiles currently visible on screen and calls given function on every
     * tile. This method can be only called from the thread that created the instance.
     */
    public void executeForVisibleTiles(VisibleTileFunction callback) {
        checkArgument(Thread.currentThread() == thread);
        if (tileInfo != null) {
            cultural.mobile.PyramidLevel level = tileInfo.getPyramidLevel(currentPyramidLevel);

            // Size of one tile on screen in either dimension
            double offscreenWidth
                    = tileInfo.getTileWidth() * Math.pow(2, -currentPyramidLevel)
                    * state.currentZoom;
            double offscreenHeight
                    = tileInfo.getTileHeight() * Math.pow(2, -currentPyramidLevel)
                    * state.currentZoom;

            // Compute the min/max tile indices visible in the X dimension.
            double minTileIndexVisibleX = -(state.currentX + offscreenWidth) / offscreenWidth;
            double maxTileIndexVisibleX = (surfaceWidth - state.currentX) / offscreenWidth;
            // The first visible column is floor(-currentX / tileSize), clamped at 0. The end stays
            // fractional and serves as an exclusive bound capped at the tile count. With 256 px
            // tiles, currentX -600 and surface 1000, columns 2 to 6 are visible (max 6.25).
            int minXTile = Math.max((int) Math.floor(minTileIndexVisibleX + 1.0), 0);
            double maxXTile = Math.min(maxTileIndexVisibleX, level.getNumTilesX());

            // Compute the min/max tile indices visible in the Y dimension.
            double minTileIndexVisibleY = -(state.currentY + offscreenHeight) / offscreenHeight;
            double maxTileIndexVisibleY = (surfaceHeight - state.currentY) / offscreenHeight;
            int minYTile = Math.max((int) Math.floor(minTileIndexVisibleY + 1.0), 0);
            double maxYTile = Math.min(maxTileIndexVisibleY, level.getNumTilesY());

            // Iterate over visible tiles
            for (int i = 0; i < currentPyramidLevel + 1; ++i) {
                level = tileInfo.getPyramidLevel(i);
                // Integer division rounds the start down, so a partly visible parent tile is
                // included.
                int minXVisible = minXTile / (int) Math.pow(2, currentPyramidLevel - i);
                double maxXVisible = maxXTile / Math.pow(2, currentPyramidLevel - i);
                for (int x = minXVisible; x < maxXVisible; ++x) {
                    int minYVisible = minYTile / (int) Math.pow(2, currentPyramidLevel - i);
                    double maxYVisible = maxYTile / Math.pow(2, currentPyramidLevel - i);

                    for (int y = minYVisible; y < maxYVisible; ++y) {
                        callback.call(level, x, y, i);
                    }
                }
            }
        }
    }

    private int getTargetPyramidLevel() {
        // ceil(log2 zoom) picks the first level with at least the needed resolution. Zoom 3 gives
        // level 2, and zoom 1 or below gives 0.
        double computedPyramidLevel = Math.log(state.currentZoom) / Math.log(2);

        // Clamp to the levels available in the pyramid.
        return Math.max(0,
                Math.min(
                        (int) Math.ceil(computedPyramidLevel), tileInfo.getPyramidLevelCount() - 1));
    }

    public float getMaxZoomLevel() {
        // Twice the bottom level's native size: 4 levels give 2^3*2 = 16.
        return (float) Math.pow(2, tileInfo.getPyramidLevelCount() - 1) * 2;
    }

    /**
     * Computes the minimal zoom level that show the whole image in the current size of the screen.
     */
    public float getMinZoomLevel() {
        // Walks from level 0 and stops at the first level at least as large as the surface in one
        // dimension, converting the fit scale to level-0 units by 2^i. For surface 1000x800, level
        // 0 of 500x400 gives 2, then level 1 of 1000x800 gives 1*2 = 2 and stops. If no level is
        // that large, the last level's value is used.
        float minZoom = 1;
        for (int i = 0; i < tileInfo.getPyramidLevelCount(); i++) {
            cultural.mobile.PyramidLevel level = tileInfo.getPyramidLevel(i);
            int width
                    = level.getNumTilesX() * tileInfo.getTileWidth() - level.getEmptyPelsX();
            int height
                    = level.getNumTilesY() * tileInfo.getTileHeight() - level.getEmptyPelsY();
            double widthScale = ((double) surfaceWidth / width);
            double heightScale = ((double) surfaceHeight / height);
            double scale = Math.min(widthScale, heightScale);
            minZoom = (float) (scale * Math.pow(2, i));
            if (scale <= 1) {
                break;
            }
        }
        return minZoom;
    }

    /**
     * Returns the maximum number of tiles that will be visible at the same time. Should be called
     * only on the thread that created the instance.
     */
    public int getMaxTilesToDisplay() {
        checkArgument(Thread.currentThread() == thread);

        if (tileInfo != null) {
            int safeFactor = 2;
            // Whole tiles per span plus one, doubled by safeFactor. A 1080x1920 surface with 256
            // px tiles gives 5*8*2 = 80.
            int xTilesVisible = (surfaceWidth / tileInfo.getTileWidth()) + 1;
            int yTilesVisible = (surfaceHeight / tileInfo.getTileHeight()) + 1;
            return xTilesVisible * yTilesVisible * safeFactor;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns whether the pyramid is ready to be displayed - contains the tile info and surface
     * dimensions. Can be called in any thread.
     */
    public boolean isReady() {
        // Reads the fields without the thread check.
        return tileInfo != null && surfaceWidth != 0 && surfaceHeight != 0;
    }

    /**
     * Returns current x left corner of the displayed image. Is not thread-safe.
     */
    public float getCurrentX() {
        return state.currentX;
    }

    /**
     * Returns current y left corner of the displayed image. Is not thread-safe.
     */
    public float getCurrentY() {
        return state.currentY;
    }

    /**
     * Returns current zoom level.
     */
    public float getCurrentZoom() {
        return state.currentZoom;
    }

    /**
     * The state of the Microscope viewer.
     */
    private static class MicroscopeImageViewManagerState {

        /**
         * Current upper left corner X location of the image relative to the view.
         */
        public float currentX;

        /**
         * Current upper left corner Y location of the image relative to the view.
         */
        public float currentY;

        /**
         * Current X and Y scale factor.
         */
        public float currentZoom;

        public MicroscopeImageViewManagerState(float x, float y, float zoom) {
            currentX = x;
            currentY = y;
            currentZoom = zoom;
        }

        public void reset() {
            currentX = 0;
            currentY = 0;
            currentZoom = 1;
        }
    }

    /**
     * Interface for objects who want to work with visible tiles.
     */
    public interface VisibleTileFunction {

        void call(cultural.mobile.PyramidLevel pyramidLevel, int x, int y, int level);

    }
}
