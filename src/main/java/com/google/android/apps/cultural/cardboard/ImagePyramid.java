package com.google.android.apps.cultural.cardboard;

import android.annotation.SuppressLint;
import android.graphics.RectF;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.protos.micro.cultural;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a pyramid of tiles needed to represent an image at multiple zoom levels.
 *
 */
public class ImagePyramid<T> {
  public static class PaintingTile {
    private final int textureHandle;
    private final int z;

    public PaintingTile(int textureHandle, int z) {
      this.textureHandle = textureHandle;
      this.z = z;
    }

    public int getTextureHandle() {
      return textureHandle;
    }

    public int getZ() {
      return z;
    }
  }
  private static final String TAG = "ImagePyramid";
  private static final boolean DEBUG = false;

  /**
   * Maps zoom level -> PyramidLevel for that level.
   */
  private final Map<Integer, PyramidLevel<T>> levels;

  private final int totalLevels;

  /**
   * Per level, [0] holds x and [1] holds y. Index 0 is the coarsest level, a single tile, and
   * totalLevels - 1 is the full-resolution level.
   */
  private final int[][] tilesAtLevel;

  private final int[][] pixelsAtLevel;

  /**
   * Unused pixels in the last tile column or row. For example, 4 tiles of 256 across 1000 pixels
   * leave 24.
   */
  private final int[][] sparePixelsAtLevel;

  /**
   * Fraction of the last tile that holds image, or 1 when that tile is full. For example, (256 -
   * 24) / 256 = 0.90625.
   */
  private final float[][] textureCoordsLastCellAtLevel;

  /**
   * Counts get() calls per requested level; only toString() reports them.
   */
  private final int[] tileAccessesAtLevel;

  /**
   * Per level, a vertex buffer for each tile, indexed [x][y] and built lazily.
   */
  private FloatBuffer[][][] geometryCache;

  /**
   * Sizes the pyramid from the last level in tileInfo, which is taken as the full-resolution one,
   * minus its trailing empty pixels. For example, 4 tiles of 256 with 24 empty pels give a width
   * of 1000. The tile width serves as the tile size on both axes.
   */
  static ImagePyramid<PaintingTile> newInstance(cultural.mobile.TileInfo tileInfo) {
    cultural.mobile.PyramidLevel lowestUsedLevel =
        tileInfo.getPyramidLevel(tileInfo.getPyramidLevelCount() - 1);
    int maxWidthPixels =
        lowestUsedLevel.getNumTilesX() * tileInfo.getTileWidth() - lowestUsedLevel.getEmptyPelsX();
    int maxHeightPixels =
        lowestUsedLevel.getNumTilesY() * tileInfo.getTileHeight() - lowestUsedLevel.getEmptyPelsY();
    return new ImagePyramid<PaintingTile>(maxWidthPixels, maxHeightPixels, tileInfo.getTileWidth());
  }

  /**
   * Sparse store of one level's tiles, with rows keyed by tile y and columns by tile x. Absent
   * cells read as null.
   */
  private static class PyramidLevel<T> {
    private final Table<Integer, Integer, T> tiles;

    public PyramidLevel(int tilesXAtLevel, int tilesYAtLevel) {
      tiles = HashBasedTable.create(tilesYAtLevel, tilesXAtLevel);
    }

    public void put(int tileXCoord, int tileYCoord, T t) {
      tiles.row(tileYCoord).put(tileXCoord, t);
    }

    public T get(int tileXCoord, int tileYCoord) {
      return tiles.row(tileYCoord).get(tileXCoord);
    }

    public void remove(int tileXCoord, int tileYCoord) {
      tiles.row(tileYCoord).remove(tileXCoord);
    }

    public int size() {
      return tiles.size();
    }
  }

  @SuppressLint("UseSparseArrays")
  public ImagePyramid(int maxWidthPixels, int maxHeightPixels, int tileDimensionPixels) {
    Preconditions.checkArgument(maxWidthPixels > 0 && maxHeightPixels > 0,
        "Cannot have zero sized dimension for image");

    int aWidthPixels = maxWidthPixels;
    int aHeightPixels = maxHeightPixels;

    // Counts levels by halving both sides, rounding up, until both fit in one tile. For example,
    // 1000x600 with 256-pixel tiles steps through 1000x600, 500x300 and 250x150, giving three
    // levels. The loop ends only for a positive tileDimensionPixels, because halving rounded up
    // never goes below 1.
    int levels = 1;
    while (aWidthPixels > tileDimensionPixels || aHeightPixels > tileDimensionPixels) {
      aWidthPixels = divideRoundingUp(aWidthPixels, 2);
      aHeightPixels = divideRoundingUp(aHeightPixels, 2);
      ++levels;
    }
    totalLevels = levels;
    this.levels = new HashMap<>(totalLevels);

    tilesAtLevel = new int[totalLevels][2];
    pixelsAtLevel = new int[totalLevels][2];
    sparePixelsAtLevel = new int[totalLevels][2];
    textureCoordsLastCellAtLevel = new float[totalLevels][2];
    tileAccessesAtLevel = new int[totalLevels];

    // This second pass fills levels from the finest down with the same halving, so it stops
    // exactly at level 0.
    aWidthPixels = maxWidthPixels;
    aHeightPixels = maxHeightPixels;
    levels = totalLevels - 1;
    while (aWidthPixels > tileDimensionPixels || aHeightPixels > tileDimensionPixels) {
      pixelsAtLevel[levels][0] = aWidthPixels;
      pixelsAtLevel[levels][1] = aHeightPixels;
      tilesAtLevel[levels][0] = divideRoundingUp(aWidthPixels, tileDimensionPixels);
      tilesAtLevel[levels][1] = divideRoundingUp(aHeightPixels, tileDimensionPixels);
      sparePixelsAtLevel[levels][0] = tilesAtLevel[levels][0] * tileDimensionPixels - aWidthPixels;
      sparePixelsAtLevel[levels][1] = tilesAtLevel[levels][1] * tileDimensionPixels - aHeightPixels;
      textureCoordsLastCellAtLevel[levels][0] = (sparePixelsAtLevel[levels][0] == 0) ? 1f
          : (float) (tileDimensionPixels - sparePixelsAtLevel[levels][0]) / tileDimensionPixels;
      textureCoordsLastCellAtLevel[levels][1] = (sparePixelsAtLevel[levels][1] == 0) ? 1f
          : (float) (tileDimensionPixels - sparePixelsAtLevel[levels][1]) / tileDimensionPixels;
      aWidthPixels = divideRoundingUp(aWidthPixels, 2);
      aHeightPixels = divideRoundingUp(aHeightPixels, 2);
      --levels;
    }

    // record the highest level info
    pixelsAtLevel[0][0] = aWidthPixels;
    pixelsAtLevel[0][1] = aHeightPixels;
    // Level 0 always fits in one tile, so its spare pixels are never negative.
    tilesAtLevel[0][0] = 1;
    tilesAtLevel[0][1] = 1;
    sparePixelsAtLevel[0][0] = tilesAtLevel[0][0] * tileDimensionPixels - aWidthPixels;
    sparePixelsAtLevel[0][1] = tilesAtLevel[0][1] * tileDimensionPixels - aHeightPixels;
    textureCoordsLastCellAtLevel[0][0] = (sparePixelsAtLevel[0][0] == 0) ? 1f
        : (float) (tileDimensionPixels - sparePixelsAtLevel[0][0]) / tileDimensionPixels;
    textureCoordsLastCellAtLevel[0][1] = (sparePixelsAtLevel[0][1] == 0) ? 1f
        : (float) (tileDimensionPixels - sparePixelsAtLevel[0][1]) / tileDimensionPixels;

    // Each level gets a grid sized to its own tile counts; tile coordinates outside it throw.
    geometryCache = new FloatBuffer[totalLevels][][];
    for (int level = 0; level < totalLevels; level++) {
      geometryCache[level] = new FloatBuffer[getXTilesAtLevel(level)][getYTilesAtLevel(level)];
    }
  }
  /**
   * Ceiling of x / y for positive operands, e.g. 5 / 2 gives 3. Returns zero when either operand
   * is zero. When the signs differ, truncation already rounds up.
   */
  private static int divideRoundingUp(int x, int y) {
    return (x == 0 || y == 0) ? 0 : (x > 0 ? 1 : -1) * (y > 0 ? 1 : -1) < 0 ? x / y : (x + y - 1) / y;
  }

  public int getTotalLevels() { return totalLevels; }

  /**
   * Returns the coarsest level (smallest index) holding at least one tile, or -1 when none do. The
   * size check skips levels whose tiles have all been removed.
   */
  public int getLowestUsedLevel() {
    for (int level = 0; level < totalLevels; level++) {
      if (levels.get(level) != null && levels.get(level).size() > 0) {
        return level;
      }
    }
    return -1;
  }

  public int getXTilesAtLevel(int level) { return tilesAtLevel[level][0]; }

  public int getYTilesAtLevel(int level) { return  tilesAtLevel[level][1]; }

  public int getWidthPixelsAtLevel(int level) { return pixelsAtLevel[level][0]; }

  public int getHeightPixelsAtLevel(int level) { return pixelsAtLevel[level][1]; }

  public boolean contains(int tileXCoord, int tileYCoord, int zoomLevel) {
    return levels.get(zoomLevel) != null ? levels.get(zoomLevel).get(tileXCoord, tileYCoord) != null : false;
  }

  public void remove(int tileXCoord, int tileYCoord, int zoomLevel) {
    if (levels.get(zoomLevel) != null)
      levels.get(zoomLevel).remove(tileXCoord, tileYCoord);
  }

  /**
   * Creates a level's table on first use; zoomLevel must lie in [0, totalLevels). A tile already
   * at these coordinates is replaced.
   */
  public void put(int tileXCoord, int tileYCoord, int zoomLevel, T t) {
    if (levels.get(zoomLevel) == null) {
      levels.put(zoomLevel, new PyramidLevel<T>(tilesAtLevel[zoomLevel][0], tilesAtLevel[zoomLevel][1]));
    }
    levels.get(zoomLevel).put(tileXCoord, tileYCoord, t);
  }

  /**
   * Return a tile, providing the texture coordinates for rendering the cell.
   * @param tileXCoord tile x coord at the requested zoom level
   * @param tileYCoord y coord in the requested zoom level
   * @param zoomLevel zoom lvel of the returned cell
   * @param textureCoords texture coords storage; normalized to the full tile
   * @return tile at zoom level given, or a covering cell at a coarser zoom level, or null
   */
  public T get(int tileXCoord, int tileYCoord, int zoomLevel, RectF textureCoords) {
    Preconditions.checkArgument(tileXCoord >= 0 && tileXCoord < tilesAtLevel[zoomLevel][0] &&
                        tileYCoord >= 0 && tileYCoord < tilesAtLevel[zoomLevel][1],
                "Tile coordinate out of bounds for level");

    // Position and size of the requested cell in tile units of the current level
    float dx = tileXCoord;
    float dy = tileYCoord;
    float scaleFactor = 1.0f;
    // Counted for the requested level even when no tile is found.
    ++tileAccessesAtLevel[zoomLevel];

    // Descend from the requested zoom level until we identify a tile.
    // Start by retrieving the cell at given zoom level.
    for (int level = zoomLevel; level >= 0; --level) {
      if (levels.get(level) != null) {
        T tile = levels.get(level).get(tileXCoord, tileYCoord);
        if (tile != null) {
          // Normalized texture coordinates to scale at this level and to the given scaleFactor
          float sxUnscaled = (tileXCoord + 1 >= getXTilesAtLevel(level)) ? textureCoordsLastCellAtLevel[level][0] : 1;
          float syUnscaled = (tileYCoord + 1 >= getYTilesAtLevel(level)) ? textureCoordsLastCellAtLevel[level][1] : 1;

          // Usable extent of the tile
          float sx = sxUnscaled;
          float sy = syUnscaled;

          // Offset in full image
          float ox = (float) (dx - Math.floor(dx));
          // The fractional part of dx and dy is the requested cell's position inside this coarser
          // tile, in units of that tile.
          float oy = (float) (dy - Math.floor(dy));

          // update the texture coordinate values and return
          textureCoords.set(ox, oy, Math.min(ox + scaleFactor, sx), Math.min(oy + scaleFactor, sy));
          return tile;
        }
      }
      // Scale down by a factor of 2 for half level
      tileXCoord /= 2;
      tileYCoord /= 2;
      scaleFactor /= 2;
      dx /= 2;
      dy /= 2;
    }

    // Reached only when no level down to 0 holds a covering tile.
    return null;
  }

  /**
   * Two triangles covering r, as 6 vertices of 2 floats each, 48 bytes in total. OpenGL reads
   * vertex data from direct buffers in native byte order.
   */
  public static FloatBuffer toTextureBuffer(RectF r) {
    // 2 triangles -- 6 vertices
    int vertexCount = 6;
    int floatsPerVertex = 2;

    int vertexStride = floatsPerVertex * 4; // 4 bytes per float
    ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * vertexStride);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer buffer = bb.asFloatBuffer();
    buffer.position(0);

    // two triangles covering the rectangle
    buffer.put(r.left);
    buffer.put(r.top);

    buffer.put(r.left);
    buffer.put(r.bottom);

    buffer.put(r.right);
    buffer.put(r.bottom);

    buffer.put(r.left);
    buffer.put(r.top);

    buffer.put(r.right);
    buffer.put(r.bottom);

    buffer.put(r.right);
    buffer.put(r.top);

    // Rewinds so that readers start at the first vertex.
    buffer.position(0);
    return buffer;
  }


  /**
   * For the cell represented by tileXCoord, tileYCoord, zoomLevel, return whether the cell should
   * be subdivided because it is close enough to the camera position and large enough that
   * it can pop in to a visible state
   *
   * @param tileXCoord       tileXCoord coord at zoom level zoomLevel
   * @param tileYCoord       tileYCoord coord at zoom level zoomLevel
   * @param zoomLevel        zoom level of requested cell
   * @param gridBounds       bounds whose size is that of the full wall
   * @param cameraPosition   client position
   * @param totalBounds      bounds whose upper left positions the grid
   * @return boolean whether to subdivide
   */
  public boolean shouldSubdivide(int tileXCoord, int tileYCoord, int zoomLevel, RectF gridBounds,
      float zCoord, float xGridOffset, float yGridOffset, float[] cameraPosition, RectF totalBounds) {
    if (zoomLevel >= getTotalLevels() - 1) {
      // base level--do not subdivide
      return false;
    }

    // World size of one full cell. The last cell covers only its image fraction, so the grid spans
    // n - 1 + f cells; for example, 4 tiles with f = 0.90625 divide the width by 3.90625.
    float levelWidth = gridBounds.width() /
        (float)((float) getXTilesAtLevel(zoomLevel) - (1f - textureCoordsLastCellAtLevel[zoomLevel][0]));
    float levelHeight = gridBounds.height() /
        (float)((float) getYTilesAtLevel(zoomLevel) - (1f - textureCoordsLastCellAtLevel[zoomLevel][1]));

    float xCellNorthWest = totalBounds.left + tileXCoord * levelWidth + xGridOffset;
    // Y is negated because tile rows run downward while world y runs upward, so the south-east
    // corner has the smaller y.
    float yCellNorthWest = -(totalBounds.top + tileYCoord * levelHeight + yGridOffset);

    float xCellSouthEast = xCellNorthWest + levelWidth;
    float yCellSouthEast = yCellNorthWest - levelHeight;

    // Distance to the nearer edge on each axis, even when the camera lies between the two edges.
    // The largest of the three axis distances is what gets compared.
    float xMin = Math.min(Math.abs(cameraPosition[0] - xCellNorthWest),
        Math.abs(cameraPosition[0] - xCellSouthEast));

    float yMin = Math.min(Math.abs(cameraPosition[1] - yCellNorthWest),
        Math.abs(cameraPosition[1] - yCellSouthEast));

    float zDiff = Math.abs(cameraPosition[2] - zCoord);

    float distance = Math.max(Math.max(xMin, yMin), zDiff);

    // Heuristic for whether to extend:
    // subdivide when the camera is closer than the smaller cell dimension.
    // Add 10% for margin of error for thin lines.
    double maxDistanceForSubdivide = 1.1 * Math.min(levelWidth, levelHeight);
    return distance < maxDistanceForSubdivide;
  }

  /**
   * Get a fraction of a wall's vertices needed for a given array of tiles, for a given zoom level
   *
   * @param tileXCoord   tile x coord at the provided zoom level
   * @param tileYCoord     tile y coord at the provided zoom level
   * @param zoomLevel  zoom level of requested tile
   * @param gridBounds vertices representing a full wall
   * @param zCoord             vertex z
   * @param xGridOffset        x offset from the binding grid
   * @param yGridOffset        y offset from the binding grid
   * @return FloatBuffer beginning at the first vertex for the requested cell
   */
  public FloatBuffer getGeometryForCell(int tileXCoord, int tileYCoord, int zoomLevel,
      RectF gridBounds, float zCoord, float xGridOffset, float yGridOffset) {

    // Cached only by level and tile, so later calls with other bounds, z or offsets receive the
    // buffer built by the first call.
    FloatBuffer buffer = geometryCache[zoomLevel][tileXCoord][tileYCoord];
    if (buffer == null) {
      float levelWidth = gridBounds.width() /
              (float)((float) getXTilesAtLevel(zoomLevel) - (1f - textureCoordsLastCellAtLevel[zoomLevel][0]));
      float levelHeight = gridBounds.height() /
              (float)((float) getYTilesAtLevel(zoomLevel) - (1f - textureCoordsLastCellAtLevel[zoomLevel][1]));

      float xCellNorthwest = tileXCoord * levelWidth + xGridOffset;
      float yCellNorthwest = tileYCoord * levelHeight + yGridOffset;

      // For the boundary, reduce to the fraction of the level this width represents
      if (tileXCoord + 1 == getXTilesAtLevel(zoomLevel))
        levelWidth *= textureCoordsLastCellAtLevel[zoomLevel][0];

      if (tileYCoord + 1 == getYTilesAtLevel(zoomLevel))
        levelHeight *= textureCoordsLastCellAtLevel[zoomLevel][1];

      // With the last cell shrunk, cells end exactly at the grid's right and bottom edges. Y and
      // height are negated so rows extend downward, matching shouldSubdivide.
      float[][] vertices = GeometryHelper.createBillboardVertices(xCellNorthwest, -yCellNorthwest,
              zCoord, levelWidth, -levelHeight);
      buffer = GeometryHelper.createVertexBuffer(GeometryHelper.convertVerticesToTriangles(vertices));

      geometryCache[zoomLevel][tileXCoord][tileYCoord] = buffer;
    }

    return buffer;
  }

  /**
   * Same as getGeometryForCell, except this will return a newly allocated float buffer.
   * @param tileXCoord   tile x coord at the provided zoom level
   * @param tileYCoord     tile y coord at the provided zoom level
   * @param zoomLevel  zoom level of requested tile
   * @param gridBounds vertices representing a full wall
   * @param zCoord             vertex z
   * @param xGridOffset        x offset from the binding grid
   * @param yGridOffset        y offset from the binding grid
   * @return FloatBuffer beginning at the first vertex for the requested cell
   */
  public FloatBuffer getGeometryForOverlayCell(int tileXCoord, int tileYCoord, int zoomLevel,
      RectF gridBounds, float zCoord, float xGridOffset, float yGridOffset) {

    // Same geometry as getGeometryForCell but never cached. Each call allocates a new buffer built
    // from its own bounds, z and offsets.
    float levelWidth = gridBounds.width() /
            (float)((float) getXTilesAtLevel(zoomLevel) - (1f - textureCoordsLastCellAtLevel[zoomLevel][0]));
    float levelHeight = gridBounds.height() /
            (float)((float) getYTilesAtLevel(zoomLevel) - (1f - textureCoordsLastCellAtLevel[zoomLevel][1]));

    float xCellNorthwest = tileXCoord * levelWidth + xGridOffset;
    float yCellNorthwest = tileYCoord * levelHeight + yGridOffset;

    // For the boundary, reduce to the fraction of the level this width represents
    if (tileXCoord + 1 == getXTilesAtLevel(zoomLevel))
      levelWidth *= textureCoordsLastCellAtLevel[zoomLevel][0];

    if (tileYCoord + 1 == getYTilesAtLevel(zoomLevel))
      levelHeight *= textureCoordsLastCellAtLevel[zoomLevel][1];

    float[][] vertices = GeometryHelper.createBillboardVertices(xCellNorthwest, -yCellNorthwest,
            zCoord, levelWidth, -levelHeight);
    return GeometryHelper.createVertexBuffer(GeometryHelper.convertVerticesToTriangles(vertices));
  }

  private static final float HIGHLIGHT_THICKNESS_FRACTION = 0.01f;

  /**
   * Return a FloatBuffer for the vertices required to represent the area given.
   * @see ImagePyramid#getGeometryForCell
   *
   * @param gridBounds        vertices representing a full wall
   * @param zCoord            vertex z
   * @return FloatBuffer beginning at the first vertex for the requested cell
   */
  public FloatBuffer getHighlightBuffer(RectF gridBounds, float zCoord,
      float xGridOffset, float yGridOffset,
      float xPositionFraction, float yPositionFraction,
      float xSizeFraction, float ySizeFraction) {
    // Position and size are fractions of the grid. For example, xPositionFraction 0.25 on a grid 4
    // wide starts the rectangle 1 unit right of xGridOffset.
    float rectWidth = gridBounds.width() * xSizeFraction;
    float rectHeight = gridBounds.height() * ySizeFraction;

    float rectOriginX = xGridOffset + gridBounds.width() * (xPositionFraction / 1);
    float rectOriginY = yGridOffset + gridBounds.height() * (yPositionFraction / 1);

    // Border thickness on both axes is 1% of the grid width.
    float thicknessInPaintingAxes = gridBounds.width() * HIGHLIGHT_THICKNESS_FRACTION;
    return GeometryHelper.createVertexBufferForHighlight(rectOriginX, -rectOriginY, zCoord,
        rectWidth, -rectHeight, thicknessInPaintingAxes);
  }

  @Override
  public String toString() {
    // Lists only levels that were requested, e.g. "ImagePyramid accesses 0:4 2:17".
    StringBuilder sb = new StringBuilder("ImagePyramid accesses");
    for (int level = 0; level < totalLevels; level++) {
      if (tileAccessesAtLevel[level] > 0) {
        sb.append(" " + level + ":" + tileAccessesAtLevel[level]);
      }
    }

    return sb.toString();
  }
}
