/*
 * Draws a tiled, multi-resolution painting in stereo for Cardboard views. The view calls
 * onSurfaceCreated to link the shader program and make a fallback texture, and onSurfaceChanged to
 * record the surface size and build the loading sprites. Each frame it then calls onNewFrame for
 * the camera and head matrices, onDrawEye once per eye, and onFinishFrame. setTileProvider fetches
 * tile info asynchronously; its callback builds the image pyramid, tile cache and overview grid
 * manager under the renderer's lock and sets initialized, which gates all drawing. onFinishFrame
 * steps fades, rebuilds metadata textures after setMetadata or clearMetadata, and starts audio
 * once the movement transition completes.
 */
package com.google.android.apps.cultural.cardboard;

import static com.google.android.apps.cultural.cardboard.CulturalGlUtils.checkGLError;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.google.android.apps.cultural.R;
import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.protos.micro.cultural;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.FieldOfView;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Renderer for Cardboard.
 */
public class CardboardPaintingRenderer implements CardboardEventHandler, CardboardView.StereoRenderer {
  /**
   * Log tag, also used as the label for checkGLError calls.
   */
  static final String TAG = "ci.CardboardPaintingRenderer";
  private static final boolean DEBUG = false;

  /**
   * shouldPlayTransition skips the transition when a zoom region's width or height reaches this
   * fraction of the image; for example width 0.97 with height 0.5 plays no transition.
   */
  private static final float IMAGE_SIZE_TO_SKIP_TRANSITION = 0.95f;

  /**
   * Size argument handed to every new TileProviderTileCache built in the tile info callback.
   */
  private static final int TILE_CACHE_SIZE = 192;

  /** Diffuse component of lighting. Points directly at painting are scaled by this much. */
  private static final float METADATA_DIFFUSE_LIGHT = 1.0f;
  /** Ambient component of lighting. All pixels are scaled by this much. */
  private static final float METADATA_AMBIENT_LIGHT = 0.3f;
  /** Ambient component of lighting for grid. All pixels are scaled by this much. */
  private static final float GRID_AMBIENT_LIGHT = 0.2f;
  /**
   * Base Y of the title text; rebuildMetadata adds half the creator text's world height to it so
   * the title sits above the creator line.
   */
  private static final float METADATA_TITLE_Y_OFFSET = 0.5f;
  /**
   * Base Y of the creator text and the starting value of totalMetadataHeight.
   */
  private static final float METADATA_CREATOR_Y_OFFSET = 0.0f;
  /**
   * Added to the overview grid's Z so the highlight rectangle lies at a different depth from the
   * overview tiles it marks.
   */
  private static final float HIGHLIGHT_Z_OFFSET = 0.2f;
  // The metadata is positioned at this Z, regardless of the painting's depth.
  private static final float METADATA_Z = -7.0f;
  /**
   * Applied last in the text matrix, so each text quad first turns about its own centre by this
   * angle before it is translated.
   */
  private static final float METADATA_ROTATE_ANGLE_AROUND_CENTRE = -30.0f;
  /**
   * Applied first in the text matrix, so after translation the text is swung about the world Y
   * axis through the origin by this angle.
   */
  private static final float METADATA_ROTATE_ANGLE_AROUND_AXIS = -20.0f;

  /**
   * Pixel line width passed to renderTextToBitmap for both metadata strings.
   */
  private static final int METADATA_LINE_WIDTH = 400;
  private static final int METADATA_TITLE_FONT_SIZE = 48;
  private static final int METADATA_CREATOR_FONT_SIZE = 32;
  private static final int METADATA_LINE_SPACING = 2;
  /**
   * Both texture handles are generated together in rebuildMetadata, and each *_TEXTURE_INDEX picks
   * one slot.
   */
  private static final int NUM_METADATA_TEXTURES = 2;
  private static final int METADATA_TITLE_TEXTURE_INDEX = 0;
  private static final int METADATA_CREATOR_TEXTURE_INDEX = 1;

  /**
   * Depth and scale handed to the loading message sprite when onSurfaceChanged builds it.
   */
  private static final float LOADING_MESSAGE_DEPTH = -1.0f;
  private static final float LOADING_MESSAGE_SCALE = 1.0f;
  private static final int LOADING_MESSAGE_FONT_SIZE = 40;
  private static final int LOADING_MESSAGE_LINE_SPACING = 2;
  /**
   * Pixels subtracted from the message's Y in the orthographic overlay, where Y grows upward from
   * the bottom edge.
   */
  private static final int LOADING_MESSAGE_Y_OFFSET = 230;
  /**
   * Pixel gap between the Cardboard icon and the loading message.
   */
  private static final int LOADING_ICON_OFFSET = 10;
  /**
   * Countdown reset to this value by each eye draw with no missing tiles and decremented by each
   * eye draw with missing tiles; the overlay shows once it goes below zero. It counts eye draws,
   * not frames, so 81 consecutive missing-tile eye draws are needed.
   */
  private static final int LOADING_MESSAGE_DELAY_FRAMES = 80;

  /**
   * Depth and size handed to buildSpriteFromResource2D for the Cardboard icon.
   */
  private static final float CARDBOARD_ICON_DEPTH = -1.0f;
  private static final float CARDBOARD_ICON_SIZE = 1.0f;

  /**
   * Multiplies the camera's computed distance, so the zoom region covers about two thirds (1 /
   * 1.5) of the visible extent.
   */
  private static final double MARGIN_FACTOR = 1.5;

  /**
   * World-space length of the painting's longer edge; also scales metadata text in
   * rebuildMetadata.
   */
  private static final float TARGET_GRID_SIZE = 5.0f;

  static final float OVERVIEW_GRID_SCALE_FACTOR = 0.75f;
  static final float OVERVIEW_GRID_Z_OFFSET = 0.5f;

  /**
   * Uploaded as the light scale uniform on every eye draw; while fading, onFinishFrame adds
   * lightStep to it each frame and clamps it to [0, 1].
   */
  private float lightScale = 1;
  private float lightStep = 0;
  /**
   * Stepped by alphaStep while fading and clamped to [0, 1]; drawObjects reads its own local
   * gridAlpha from the overview manager, not this field.
   */
  private float gridAlpha = 1;
  private float alphaStep = 0;
  /**
   * Cleared as soon as either lightScale or gridAlpha hits a bound, which stops both from
   * stepping.
   */
  private boolean fading;

  /**
   * Linked in onSurfaceCreated and made current at the start of each frame and each eye draw.
   */
  private int glProgram;

  private final Context context;

  /** Bounds of the OpenGL pixel surface, updated in onSurfaceChanged(). */
  private Rect surfaceBounds;
  /**
   * Painting size in world units with its corner at 0,0, set in the tile info callback; null until
   * that callback first runs.
   */
  private RectF gridTotalBounds;

  /**
   * Recreated from glProgram in every onNewFrame.
   */
  private CulturalGlUtils.GlParamHolder glParams;
  /** Holds matrices for our shaders, which need various coordinate spaces for maths. */
  private final CulturalGlUtils.MatrixHolder matrixHolder;
  /**
   * Caller-supplied arrays; lightPosInEyeSpace is overwritten in place on each eye draw, and
   * Matrix.multiplyMV needs at least four floats in both.
   */
  private float[] lightPosInWorldSpace;
  private float[] lightPosInEyeSpace;

  /** Current multi-resolution tile cache, if we've been initialized. */
  private TileProviderTileCache tileCache;
  /** Current tile provider, if we've been initialized. */
  private TileProvider tileProvider;

  /**
   * Reset at the start of each eye draw and incremented by drawTile for each tile drawn with the
   * fallback texture.
   */
  private int missingTilesCount;
  private int loadingMessageDelayCounter;

  /**
   * Null until the first tile info callback, so every use outside the initialized path checks it.
   */
  private OverviewGridManager overviewManager;

  /** Metadata text drawn beside the painting. */
  private List<RenderableText> renderedText = new ArrayList<>();
  /** GL texture handles for the metadata text, indexed by the *_TEXTURE_INDEX constants. */
  private int[] metadataTextureHandles;

  /**
   * Set by setMetadata and clearMetadata and consumed with compareAndSet on the GL thread in
   * onFinishFrame, so each change leads to one rebuild.
   */
  private AtomicBoolean metadataUpdated = new AtomicBoolean();

  /**
   * Null after clearMetadata; rebuildMetadata skips any null or empty string.
   */
  private String metadataTitle;
  private String metadataCreator;

  /**
   * Built in onSurfaceChanged; the loading overlay is drawn only when both sprites are non-null.
   */
  private CulturalSprite loadingMessageSprite;
  private CulturalSprite cardboardIconSprite;
  /**
   * Limits the overlay failure warning to one log line.
   */
  private boolean overlayDrawErrorReported;

  /**
   * 16x16 opaque white texture made in onSurfaceCreated and bound for any tile the cache cannot
   * supply yet.
   */
  private int hourglassTextureHandle;

  /**
   * Reset to false by setTileProvider for a new provider and set to true at the end of the tile
   * info callback; onDrawEye and onFinishFrame do nothing else while it is false.
   */
  private boolean initialized;

  /**
   * Both hold 24 vertices to match the 24-vertex highlight draw in drawObjects.
   */
  private final FloatBuffer highlightColourBuffer;
  private final FloatBuffer highlightNormalBuffer;

  // Only the Y-axis value is used, as we only rotate about the Y-axis.
  private float headTrackingInitialOffset;
  /**
   * Set by setTileProvider when the provider changes and cleared by the next onNewFrame after it
   * records the yaw.
   */
  private boolean updateHeadTrackingInitialOffset;

  /**
   * Depth at which the main grid tiles are placed, and the base from which beginMovementTo
   * measures camera distance.
   */
  private final float tileZ;
  /**
   * Eye Z for the look-at camera built each frame.
   */
  private final float cameraZ;
  /**
   * Clip planes used both for each eye's perspective and for the loading overlay's orthographic
   * projection.
   */
  private final float zNear;
  private final float zFar;

  /**
   * Number of floats per position vertex in every geometry buffer bound to positionParam.
   */
  private int coordsPerVertex;

  // For synchronization with audio streams.
  private boolean audioTrackPending;

  /**
   * Stores the GL helpers and scene constants; the tileProvider field is assigned only by
   * setTileProvider, and nothing is drawn until that call's tile info has arrived.
   */
  public CardboardPaintingRenderer(
      TileProvider tileProvider,
      CulturalGlUtils.MatrixHolder matrixHolder,
      float[] lightPosInWorldSpace,
      float[] lightPosInEyeSpace,
      float tileZ,
      float cameraZ,
      float zNear,
      float zFar,
      int coordsPerVertex,
      Context context) {
    // White colour and axis normals for the 24-vertex highlight, built once and reused each frame.
    this.highlightColourBuffer = GeometryHelper.createColourBuffer(24, 1.0f, 1.0f, 1.0f, 1.0f);
    this.highlightNormalBuffer = GeometryHelper.createAxisNormals(24);
    this.matrixHolder = matrixHolder;
    this.lightPosInWorldSpace = lightPosInWorldSpace;
    this.lightPosInEyeSpace = lightPosInEyeSpace;
    this.tileZ = tileZ;
    this.cameraZ = cameraZ;
    this.zNear = zNear;
    this.zFar = zFar;
    this.coordsPerVertex = coordsPerVertex;
    this.context = context;
  }

  /**
   * Runs once per frame before the eye draws: makes the program current, rebuilds the parameter
   * holder, places the camera at (0, 0, cameraZ) looking at the origin with Y up, and copies the
   * head view and forward vector into the shared matrixHolder.
   */
  @Override
  public void onNewFrame(HeadTransform headTransform) {
    GLES20.glUseProgram(glProgram);
    // Rebuilt every frame from glProgram, so the handles always match the program linked in
    // onSurfaceCreated.
    glParams = new CulturalGlUtils.GlParamHolder(glProgram);

    // Build the camera matrix.
    Matrix.setLookAtM(
        matrixHolder.cameraMatrix,
        0,
        0.0f,
        0.0f,
        cameraZ,
        0.0f,
        0.0f,
        0.0f,
        0.0f,
        1.0f,
        0.0f);

    headTransform.getHeadView(matrixHolder.headViewMatrix, 0);
    headTransform.getForwardVector(matrixHolder.forwardVector, 0);

    if (updateHeadTrackingInitialOffset) {
      // Only the yaw is used; pitch and roll are ignored.
      float[] eulerAngles = new float[3];
      headTransform.getEulerAngles(eulerAngles, 0);
      // Converts the yaw from radians to degrees because Matrix.rotateM in onDrawEye takes
      // degrees; for example 0.5 rad becomes about 28.6.
      headTrackingInitialOffset = (float)Math.toDegrees(eulerAngles[1]);
      updateHeadTrackingInitialOffset = false;
    }

    // The label is only a tag for the GL error log.
    checkGLError(TAG, "onReadyToDraw");
  }

  /**
   * Draws a frame for an eye.
   *
   * @param eyeTransform The transformations to apply to render for this eye.
   */
  @Override
  public void onDrawEye(Eye eyeTransform) {
    // Clears even when not initialized, so until tile info arrives each eye shows only the clear
    // colour.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    if (initialized) {
      // Reset per eye so the loading countdown below reacts only to tiles missing in this eye's
      // draw.
      missingTilesCount = 0;

      // Cull outer sides of grid; we'll only ever see the inner side.
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);

      GLES20.glUseProgram(glProgram);

      // Set up GL coordinates.
      GLES20.glEnableVertexAttribArray(glParams.positionParam);
      GLES20.glEnableVertexAttribArray(glParams.normalParam);
      GLES20.glEnableVertexAttribArray(glParams.colorParam);
      GLES20.glEnableVertexAttribArray(glParams.textureCoordParam);
      checkGLError(TAG, "colorParam");

      // The view matrix is this eye's view applied on top of the shared camera matrix.
      Matrix.multiplyMM(
          matrixHolder.viewMatrix,
          0,
          eyeTransform.getEyeView(),
          0,
          matrixHolder.cameraMatrix,
          0);
      // The model matrix is identity, so the model-view starts equal to the view.
      Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);
      Matrix.multiplyMM(
          matrixHolder.modelViewMatrix,
          0,
          matrixHolder.viewMatrix,
          0,
          matrixHolder.modelCubeMatrix,
          0);

      float gazeAngle = headTrackingInitialOffset;
      // Turns the scene about Y by the yaw recorded when the provider changed, so the painting
      // faces the direction the user was looking then.
      Matrix.rotateM(
          matrixHolder.modelViewMatrix,
          0,
          gazeAngle,
          0.0f,
          1.0f,
          0.0f);

      // Apply the overview grid transform through a separate matrix rather than in place.
      float[] gridScaleMatrix = new float[16];
      // The overview manager's matrix, or identity before any tile info, is applied to the right
      // of the model-view; multiplying by the identity model matrix again leaves the product
      // unchanged.
      float[] grid2Matrix = new float[16];
      if (overviewManager != null) {
        overviewManager.populateMatrix(gridScaleMatrix);
      } else {
        Matrix.setIdentityM(gridScaleMatrix, 0);
      }

      Matrix.multiplyMM(grid2Matrix, 0, matrixHolder.modelViewMatrix, 0, gridScaleMatrix, 0);
      Matrix.multiplyMM(
          matrixHolder.modelViewMatrix,
          0,
          grid2Matrix,
          0,
          matrixHolder.modelCubeMatrix,
          0);

      // Build the ModelViewProjection matrix.
      Matrix.multiplyMM(
          matrixHolder.modelViewProjectionMatrix,
          0,
          eyeTransform.getPerspective(zNear, zFar),
          0,
          matrixHolder.modelViewMatrix,
          0);

      // Set the position of the light
      Matrix.multiplyMV(
          lightPosInEyeSpace,
          0,
          matrixHolder.modelViewMatrix,
          0,
          lightPosInWorldSpace,
          0);

      GLES20.glUniform3f(
          glParams.lightPosParam, lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);
      // The fade factor stepped in onFinishFrame.
      GLES20.glUniform1f(glParams.lightScaleParam, lightScale);
      checkGLError(TAG, "Light pos");

      drawObjects();
      // The counter counts down only while tiles are missing and snaps back to its full value as
      // soon as an eye draw finds none.
      if (missingTilesCount > 0) {
        loadingMessageDelayCounter--;
      } else {
        loadingMessageDelayCounter = LOADING_MESSAGE_DELAY_FRAMES;
      }
    }
  }

  /**
   * Synchronized on the renderer, the same lock the tile info callback holds, so the cache, grid
   * bounds and overview manager are not replaced mid-draw.
   */
  private synchronized void drawObjects() {
    // Marks these draws as not being the floor for the shader.
    GLES20.glUniform1f(glParams.isFloorParam, 0.0f);
    GLES20.glUniformMatrix4fv(glParams.modelParam, 1, false, matrixHolder.modelCubeMatrix, 0);
    GLES20.glUniformMatrix4fv(glParams.modelViewParam, 1, false, matrixHolder.modelViewMatrix, 0);
    GLES20.glUniformMatrix4fv(
        glParams.modelViewProjectionParam, 1, false, matrixHolder.modelViewProjectionMatrix, 0);
    checkGLError(TAG, "Matrices");

    // bounds covers the whole grid from 0,0; texCoords is a scratch rectangle shared across the
    // recursion, filled by tileCache.get and converted by toTextureBuffer for each tile.
    RectF bounds = new RectF(0, 0, gridTotalBounds.width(), gridTotalBounds.height());
    RectF texCoords = new RectF();

    // Draw the parts of the grid that are in view.
    FloatBuffer brightBuffer =
        GeometryHelper.createColourBuffer(
            6, 1, 1, 1, 1); // First tile at this level
    FloatBuffer darkBuffer =
        GeometryHelper.createColourBuffer(
            6, 1, 1, 1, 1); // Second tile at this level
    // One 6-vertex normal buffer shared by every tile and text quad.
    FloatBuffer normalsBuffer = GeometryHelper.createAxisNormals(6);
    FloatBuffer texCoordsBuffer = GeometryHelper.createTexCoordinates(1.0f, 1.0f);

    GLES20.glVertexAttribPointer(
        glParams.normalParam,
        3,
        GLES20.GL_FLOAT,
        false,
        0,
        normalsBuffer);

    // The sampler reads texture unit 0, which every later glBindTexture affects.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glUniform1i(glParams.textureParam, 0);

    float[] gridScaleMatrix = new float[16];
    if (overviewManager != null) {
      overviewManager.populateMatrix(gridScaleMatrix);
    } else {
      Matrix.setIdentityM(gridScaleMatrix, 0);
    }

    // The camera position is the negated translation column of the grid matrix; for a translation
    // of (1, -2, -3) it is (-1, 2, 3). shouldSubdivide uses it to decide how much detail each tile
    // needs.
    float[] cameraPos =
        new float[] {
          -gridScaleMatrix[12],
          -gridScaleMatrix[13],
          -gridScaleMatrix[14],
        };
    // Zero when there is no overview manager; this local shadows the fade field and drives both
    // alpha uniforms below.
    float gridAlpha =
        overviewManager != null ? overviewManager.getGridAlpha() : 0;

    // Standard alpha blending, so the overview and main grids can fade against each other.
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glUniform1f(glParams.ambientLightParam, GRID_AMBIENT_LIGHT);
    // The overview and main grids cross-fade: with gridAlpha 0.25 the overview is drawn at 0.75
    // and the main grid at 0.25.
    if (overviewManager != null && overviewManager.isDisplayed()) {
      RectF overlayTotalBounds = overviewManager.getOverviewGridBounds();
      RectF overlayBounds = new RectF(overlayTotalBounds);
      GLES20.glUniform1f(glParams.alphaParam, 1 - gridAlpha);
      drawTileOrSubdivide(
          0,
          0,
          0,
          cameraPos,
          overlayBounds,
          texCoords,
          brightBuffer,
          darkBuffer,
          overlayTotalBounds,
          overviewManager.getOverviewZ(),
          true);
      checkGLError(TAG, "Drawing overlay grid");

      // The highlight is untextured, so the texture coordinate attribute is switched off here and
      // switched back on after its draw.
      GLES20.glDisableVertexAttribArray(glParams.textureCoordParam);
      GLES20.glVertexAttribPointer(
          glParams.normalParam,
          3,
          GLES20.GL_FLOAT,
          false,
          0,
          highlightNormalBuffer);
      
      CameraZoomPosition cameraZoomPos = overviewManager.getCameraZoomPosition();
      // The highlight geometry uses the same centring offsets as the overview tiles, with corner
      // and size as image fractions from the current zoom position.
      FloatBuffer highlightVertexBuffer =
          tileCache
              .getPyramid()
              .getHighlightBuffer(
                  overlayTotalBounds,
                  overviewManager.getOverviewZ() + HIGHLIGHT_Z_OFFSET,
                  -overlayTotalBounds.width() / 2 + overlayTotalBounds.left,
                  -overlayTotalBounds.height() / 2 + overlayTotalBounds.top,
                  cameraZoomPos.highlightX,
                  cameraZoomPos.highlightY,
                  cameraZoomPos.highlightXSize,
                  cameraZoomPos.highlightYSize);
      GLES20.glVertexAttribPointer(
          glParams.positionParam,
          coordsPerVertex,
          GLES20.GL_FLOAT,
          false,
          0,
          highlightVertexBuffer);
      GLES20.glVertexAttribPointer(
          glParams.colorParam, 4, GLES20.GL_FLOAT, false, 0, highlightColourBuffer);
      // With a constant colour of 1 and GL_ONE for the destination, the highlight adds its colour
      // onto what is already drawn; culling is off so either face shows.
      GLES20.glBlendFunc(GLES20.GL_CONSTANT_COLOR, GLES20.GL_ONE);
      GLES20.glBlendColor(1, 1, 1, 1);
      GLES20.glDisable(GLES20.GL_CULL_FACE);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 24);
      // Restores the attribute, culling and blend state that the later grid and text draws rely
      // on.
      GLES20.glEnableVertexAttribArray(glParams.textureCoordParam);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glBlendColor(0, 0, 0, 0);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      checkGLError(TAG, "Drawing highlight");
    }
    // The main grid is drawn at tileZ with its own alpha after the overview.
    GLES20.glUniform1f(glParams.alphaParam, gridAlpha);
    drawTileOrSubdivide(
        0,
        0,
        0,
        cameraPos,
        bounds,
        texCoords,
        brightBuffer,
        darkBuffer,
        gridTotalBounds,
        tileZ,
        false);
    checkGLError(TAG, "Drawing grid");

    // Text is drawn fully opaque.
    GLES20.glUniform1f(glParams.alphaParam, 1.0f);
    // Metadata text is hidden while the overview grid is displayed.
    if (overviewManager == null || !overviewManager.isDisplayed()) {

      // Draw the metadata label.
      for (RenderableText text : renderedText) {
        CulturalGlUtils.drawTriangles(
            glParams,
            6,
            brightBuffer,
            text.geometry,
            normalsBuffer,
            text.glTextureHandle,
            texCoordsBuffer,
            METADATA_DIFFUSE_LIGHT,
            METADATA_AMBIENT_LIGHT,
            matrixHolder.modelViewProjectionMatrix);
      }
    }
    checkGLError(TAG, "Drawing text");

    // Show the loading message once tiles have been missing for a while.
    if (loadingMessageDelayCounter < 0 && cardboardIconSprite != null && loadingMessageSprite != null) {
      // Depth testing is off so the overlay draws over the scene, and is turned back on
      // afterwards; culling is restored at the start of the next eye draw.
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      GLES20.glDisable(GLES20.GL_CULL_FACE);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      try {
        // The orthographic projection maps pixels with 0,0 at the bottom-left and Y growing
        // upward.
        float[] overlayProjection = new float[16];
        Matrix.orthoM(
            overlayProjection, 0, 0, surfaceBounds.width(), 0, surfaceBounds.height(), zNear, zFar);

        // Centres icon, gap and message as one row; with surface width 1000, message 300 and icon
        // 60, msgX is 500 - 370 / 2 = 315. The icon is drawn at msgX and the message at imageX =
        // 385.
        final int msgX =
            surfaceBounds.width() / 2
                - (loadingMessageSprite.getWidth()
                        + LOADING_ICON_OFFSET
                        + cardboardIconSprite.getWidth())
                    / 2;
        final int imageX = msgX + cardboardIconSprite.getWidth() + LOADING_ICON_OFFSET;
        // With surface height 800 and message height 50, msgY is 400 + 50 - 230 = 220; an icon of
        // height 30 gets imageY 220 + 10 = 230, centred on the message.
        final int msgY =
            surfaceBounds.height() / 2 + loadingMessageSprite.getHeight() - LOADING_MESSAGE_Y_OFFSET;
        final int imageY = msgY + (loadingMessageSprite.getHeight() - cardboardIconSprite.getHeight()) / 2;

        loadingMessageSprite.draw(overlayProjection, imageX, msgY);
        cardboardIconSprite.draw(overlayProjection, msgX, imageY);
      } catch (OpenGLException e) {
        // Logs only the first overlay failure; later failures are dropped quietly.
        if (!overlayDrawErrorReported) {
          Log.w(TAG, "Failed to draw overlay");
          overlayDrawErrorReported = true;
        }
      }
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      checkGLError(TAG, "Drawing loading message");
    }
  }

  /**
   * Walks the pyramid as a quad tree from tile 0,0 at level 0: when the pyramid asks for more
   * detail, the four children (2x, 2y), (2x+1, 2y), (2x, 2y+1) and (2x+1, 2y+1) at the next level
   * are visited; otherwise the tile itself is drawn. Children that fall past the level's tile
   * counts are skipped; for example, with 3 columns at level 2, tile (1, 0) at level 1 draws only
   * the (2, *) children.
   */
  private void drawTileOrSubdivide(
      int x,
      int y,
      int level,
      float[] cameraPos,
      RectF bounds,
      RectF texCoords,
      FloatBuffer brightBuffer,
      FloatBuffer darkBuffer,
      RectF totalBounds,
      float zPos,
      boolean overlay) {
    if (tileCache
        .getPyramid()
        .shouldSubdivide(
            x,
            y,
            level,
            bounds,
            zPos,
            -totalBounds.width() / 2,
            -totalBounds.height() / 2,
            cameraPos,
            totalBounds)) {
      drawTileOrSubdivide(
          x * 2,
          y * 2,
          level + 1,
          cameraPos,
          bounds,
          texCoords,
          brightBuffer,
          darkBuffer,
          totalBounds,
          zPos,
          overlay);
      drawTileOrSubdivide(
          x * 2 + 1,
          y * 2,
          level + 1,
          cameraPos,
          bounds,
          texCoords,
          brightBuffer,
          darkBuffer,
          totalBounds,
          zPos,
          overlay);
      drawTileOrSubdivide(
          x * 2,
          y * 2 + 1,
          level + 1,
          cameraPos,
          bounds,
          texCoords,
          brightBuffer,
          darkBuffer,
          totalBounds,
          zPos,
          overlay);
      drawTileOrSubdivide(
          x * 2 + 1,
          y * 2 + 1,
          level + 1,
          cameraPos,
          bounds,
          texCoords,
          brightBuffer,
          darkBuffer,
          totalBounds,
          zPos,
          overlay);
    } else if (x < tileCache.getPyramid().getXTilesAtLevel(level)
        && y < tileCache.getPyramid().getYTilesAtLevel(level)) {
      drawTile(
          x,
          y,
          level,
          bounds,
          texCoords,
          brightBuffer,
          darkBuffer,
          zPos,
          totalBounds,
          overlay);
    }
  }

  /**
   * Draws one tile as two triangles: looks up its texture, builds world geometry for the overview
   * or the main grid, and falls back to the plain texture when the tile is not cached yet,
   * counting that as missing.
   */
  private void drawTile(
      int x,
      int y,
      int level,
      RectF bounds,
      RectF texCoords,
      FloatBuffer brightBuffer,
      FloatBuffer darkBuffer,
      float zPos,
      RectF totalBounds,
      boolean overlay) {
    // A null tile means the cache cannot supply it yet; texCoords is used for the texture
    // coordinates either way.
    ImagePyramid.PaintingTile tile = tileCache.get(x, y, level, texCoords);

    FloatBuffer geometryBuffer;
    if (overlay) {
      geometryBuffer =
          tileCache
              .getPyramid()
              .getGeometryForOverlayCell(
                  x,
                  y,
                  level,
                  bounds,
                  zPos,
                  -totalBounds.width() / 2 + totalBounds.left,
                  -totalBounds.height() / 2 + totalBounds.top);
    } else {
      // The offsets centre the grid on the origin, shifted by the bounds' corner; a main grid 5
      // wide with left 0 starts at x = -2.5.
      geometryBuffer =
          tileCache
              .getPyramid()
              .getGeometryForCell(
                  x,
                  y,
                  level,
                  bounds,
                  zPos,
                  -totalBounds.width() / 2 + totalBounds.left,
                  -totalBounds.height() / 2 + totalBounds.top);
    }

    // i.e. (x % 2 == 1) ^ (y % 2 == 1)
    FloatBuffer alphaBuffer = (((x ^ y) & 1) == 1) ? darkBuffer : brightBuffer;

    // Position and colour pointers are rebound for every tile because each tile has its own
    // geometry.
    GLES20.glVertexAttribPointer(
        glParams.positionParam, coordsPerVertex, GLES20.GL_FLOAT, false, 0, geometryBuffer);
    GLES20.glVertexAttribPointer(
        glParams.colorParam, 4, GLES20.GL_FLOAT, false, 0, alphaBuffer);

    // Missing tiles still draw with the fallback texture, so the painting has no holes while it
    // loads, and the count drives the loading message.
    if (tile == null) {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, hourglassTextureHandle);
      ++this.missingTilesCount;
    } else {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tile.getTextureHandle());
    }
    FloatBuffer textureCoordBuffer = ImagePyramid.toTextureBuffer(texCoords);
    GLES20.glVertexAttribPointer(
        glParams.textureCoordParam, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);

    // Six vertices match the 6-vertex colour, normal and texture buffers.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
  }

  /**
   * Runs once per frame after both eyes, so cache and overview manager updates, fades and metadata
   * rebuilds happen once per frame and not once per eye.
   */
  @Override
  public void onFinishFrame(Viewport viewport) {
    if (initialized) {
      tileCache.onFinishFrame();
      if (overviewManager != null) {
        overviewManager.onFinishFrame();
      }
      // Both values step in the same frame, and fading stops as soon as either clamps; with
      // lightScale 0.9 and step 0.2 it clamps to 1 and stepping ends.
      if (fading) {
        lightScale += lightStep;
        if (lightScale > 1) {
          lightScale = 1;
          fading = false;
        } else if (lightScale < 0) {
          lightScale = 0;
          fading = false;
        }
        gridAlpha += alphaStep;
        if (gridAlpha > 1) {
          gridAlpha = 1;
          fading = false;
        } else if (gridAlpha < 0) {
          gridAlpha = 0;
          fading = false;
        }
      }
      // If metadataUpdated is already true, set it to false and allow execution.
      // Otherwise, skip.
      if (metadataUpdated.compareAndSet(true, false) && initialized) {
        rebuildMetadata();
      }
      // Audio starts only after the movement transition finishes and only if the context is an
      // AudioSynchronizer; otherwise the request stays pending.
      if (this.audioTrackPending && this.overviewManager != null
          && this.overviewManager.isTransitionComplete()) {
        if (context instanceof AudioSynchronizer) {
          ((AudioSynchronizer) context).startAudioTrack();
          this.audioTrackPending = false;
        }
      }
    }
  }

  /**
   * Renders one metadata string into a bitmap, pads it to power-of-two sizes, uploads it into the
   * given texture handle, and builds a rotated world-space quad for it; the returned
   * RenderableText holds the pixel bounds, geometry, handle and texture coordinates.
   */
  private RenderableText buildTextureForMetadata(
      Paint paint,
      String text,
      float textScale,
      float sizeFactor,
      float yOffset,
      int textHandle) {
    // Render the text
    Rect textSize = new Rect();
    Bitmap bitmap =
        GeometryHelper.renderTextToBitmap(
            text,
            METADATA_LINE_WIDTH,
            METADATA_LINE_SPACING,
            paint,
            textSize,
            Color.BLACK);

    RectF usedBounds = new RectF();
    // usedBounds receives the padded bitmap's used region, and the texture coordinates are limited
    // to it.
    bitmap = GeometryHelper.makePowerOf2Bitmap(bitmap, usedBounds);

    // Bind the texture.
    CulturalGlUtils.bindBitmapToGlTexture(bitmap, textHandle);
    // The bitmap is recycled right after the upload, so it must not be used again.
    bitmap.recycle();

    // Build the geometry for the texture.
    float[] textMatrix = new float[16];
    // Matrix calls multiply on the right, so vertices are turned about their own centre first,
    // then translated, then swung about the world Y axis.
    Matrix.setRotateM(textMatrix, 0, METADATA_ROTATE_ANGLE_AROUND_AXIS, 0.0f, 1.0f, 0.0f);
    Matrix.translateM(
        textMatrix,
        0,
        textSize.width() * textScale / 2,
        yOffset,
        METADATA_Z);
    Matrix.rotateM(textMatrix, 0, METADATA_ROTATE_ANGLE_AROUND_CENTRE, 0.0f, 1.0f, 0.0f);
    // The quad's width is scaled by the grid-size factor while its height is scaled by the
    // painting ratio.
    float[][] textVertices =
        GeometryHelper.createRotatedThumbnailVertices(
            textMatrix, 0, 0, textSize.width() * sizeFactor,
            textSize.height() * textScale, 0);
    // Quad corners become a triangle list to match the 6-vertex text draws.
    FloatBuffer geometryBuffer =
        GeometryHelper.createVertexBuffer(
            GeometryHelper.convertVerticesToTriangles(textVertices));
    FloatBuffer textureBuffer =
        GeometryHelper.createTexCoordinates(usedBounds.width(), usedBounds.height());

    return new RenderableText(textSize, geometryBuffer, textHandle, textureBuffer);
  }

  /**
   * Deletes the previous metadata textures, clears the text list and generates two fresh handles,
   * then builds the creator line before the title; it needs gridTotalBounds and surfaceBounds to
   * be set.
   */
  private void rebuildMetadata() {
    if (metadataTextureHandles != null) {
      GLES20.glDeleteTextures(NUM_METADATA_TEXTURES, metadataTextureHandles, 0);
    }
    renderedText.clear();

    metadataTextureHandles = new int[NUM_METADATA_TEXTURES];
    GLES20.glGenTextures(NUM_METADATA_TEXTURES, metadataTextureHandles, 0);
    checkGLError(TAG, "metadata textures");

    // Scale factors converting text pixels to GL units: one relative to the painting's size,
    // one relative to the target grid size.
    final float metadataToPaintingRatio = gridTotalBounds.width() / surfaceBounds.width();
    final float metadataSizeFactor = TARGET_GRID_SIZE / surfaceBounds.width();

    // If we have a creator, render and lay out the artist metadata.
    Paint paint = GeometryHelper.createPaint(METADATA_CREATOR_FONT_SIZE);
    // With a creator 40 pixels tall at ratio 0.005, the height grows by 0.1, so the title is
    // placed at Y 0.5 + 0.0 + 0.1 = 0.6.
    float totalMetadataHeight = METADATA_CREATOR_Y_OFFSET;
    if (!Strings.isNullOrEmpty(metadataCreator)) {
      RenderableText artist =
          buildTextureForMetadata(
              paint,
              metadataCreator,
              metadataToPaintingRatio,
              metadataSizeFactor,
              METADATA_CREATOR_Y_OFFSET,
              metadataTextureHandles[METADATA_CREATOR_TEXTURE_INDEX]);
      renderedText.add(artist);
      totalMetadataHeight += (artist.bounds.height() * metadataToPaintingRatio) / 2;
    }

    // If we have a title, render and lay out the artwork metadata.
    if (!Strings.isNullOrEmpty(metadataTitle)) {
      // The same Paint is reused, so the creator must be rendered before the font size is raised
      // for the title.
      paint.setTextSize(METADATA_TITLE_FONT_SIZE);
      RenderableText title =
          buildTextureForMetadata(
              paint,
              metadataTitle,
              metadataToPaintingRatio,
              metadataSizeFactor,
              METADATA_TITLE_Y_OFFSET + totalMetadataHeight,
              metadataTextureHandles[METADATA_TITLE_TEXTURE_INDEX]);
      renderedText.add(title);
    }
  }

  @Override
  public void onRendererShutdown() {}

  @Override
  public void onSurfaceChanged(int width, int height) {
    // The surface size feeds the overlay projection, the metadata scale factors and the loading
    // text's width of half the surface.
    surfaceBounds = new Rect(0, 0, width, height);
    try {
      Paint loadingPaint = GeometryHelper.createPaint(LOADING_MESSAGE_FONT_SIZE);
      loadingMessageSprite =
          buildSpriteFromText(
              loadingPaint,
              context.getResources().getString(R.string.cardboard_loading_message),
              LOADING_MESSAGE_DEPTH,
              LOADING_MESSAGE_SCALE);
      // If either sprite fails to build, the exception is only logged, and the overlay is skipped
      // while either sprite is null.
      cardboardIconSprite = CulturalGlUtils.buildSpriteFromResource2D(context, R.drawable.cardboard,
          CARDBOARD_ICON_DEPTH, CARDBOARD_ICON_SIZE);
    } catch (OpenGLException e) {
      Log.w(TAG, "Error initializing sprites");
    }
  }

  @Override
  public void onSurfaceCreated(EGLConfig glConfig) {
    // Set the background color to dark grey ((r,g,b,alpha))
    GLES20.glClearColor(0.1f, 0.1f, 0.1f, 0.1f);

    // Loads the lighting vertex shader and the alpha grid fragment shader from raw resources.
    int vertexShader =
        GeometryHelper.loadGLShader(context.getResources(), GLES20.GL_VERTEX_SHADER,
            R.raw.light_vertex);
    int gridShader =
        GeometryHelper.loadGLShader(
            context.getResources(), GLES20.GL_FRAGMENT_SHADER,
            R.raw.grid_fragment_alpha);

    glProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(glProgram, vertexShader);
    GLES20.glAttachShader(glProgram, gridShader);
    GLES20.glLinkProgram(glProgram);
    // Depth testing stays on for all drawing except the loading overlay.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);

    Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);

    // Creates the fallback texture that drawTile binds for tiles not yet in the cache.
    int[] textureId = new int[1];
    GLES20.glGenTextures(1, textureId, 0);
    Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
    b.eraseColor(0xFFFFFFFF);
    CulturalGlUtils.bindBitmapToGlTexture(b, textureId[0]);
    checkGLError(TAG, "Texture load (hourglass)");
    hourglassTextureHandle = textureId[0];
  }

  /**
   * Per-frame change added to lightScale while fading.
   */
  public void setLightStep(float lightStep) {
    this.lightStep = lightStep;
  }

  /**
   * Starting light scale for a fade; with scale 0, step 0.05 and fading on, it reaches 1 after
   * about 20 frames.
   */
  public void setLightScale(float lightScale) {
    this.lightScale = lightScale;
  }

  /**
   * Per-frame change added to gridAlpha while fading.
   */
  public void setAlphaStep(float alphaStep) {
    this.alphaStep = alphaStep;
  }

  /**
   * Turns the fade on; onFinishFrame turns it off when a value clamps.
   */
  public void setFading(boolean fading) {
    this.fading = fading;
  }

  /**
   * Returns true when either size is missing; otherwise a 0.5 by 0.9 region plays the transition
   * and a 0.96 by 0.5 region does not.
   */
  private boolean shouldPlayTransition(cultural.MicroscopeZoom microscopeZoom) {
    // Skip the transition only when the zoom region covers almost the whole image.
    return !microscopeZoom.hasSizeWidth()
        || !microscopeZoom.hasSizeHeight()
        || (microscopeZoom.getSizeWidth() < IMAGE_SIZE_TO_SKIP_TRANSITION
            && microscopeZoom.getSizeHeight() < IMAGE_SIZE_TO_SKIP_TRANSITION);
  }

  /**
   * Works out the camera distance at which the zoom region plus margin fills the field of view,
   * then starts a move there. With both horizontal half-angles at 40 degrees, tan is about 0.839;
   * a zoom width of 0.2 on a grid 5 wide gives a half-width of 0.5, so the distance is 0.5 / 0.839
   * * 1.5, about 0.89, added to tileZ. The larger of the horizontal and vertical distances is
   * used.
   */
  public void beginMovementTo(cultural.MicroscopeZoom microscopeZoom, FieldOfView fov) {
    // With no zoom, frame the whole image: full size, centred at 0.5,0.5.
    if (microscopeZoom == null) {
      // A missing zoom becomes the whole image, so the camera frames the full painting.
      microscopeZoom = new cultural.MicroscopeZoom();
      microscopeZoom.setSizeHeight(1.0f).setSizeWidth(1.0f).setXPosition(0.5f).setYPosition(0.5f);
    }
    // calculate the camera's ideal distance from the centre of the screen in order to
    // cover all of the highlight, with a margin.
    double hfov = Math.tan(Math.toRadians((fov.getLeft() + fov.getRight()) * .5));
    double vfov = Math.tan(Math.toRadians((fov.getTop() + fov.getBottom()) * .5));
    double mwidth = microscopeZoom.getSizeWidth() * gridTotalBounds.width() * .5;
    double mheight = microscopeZoom.getSizeHeight() * gridTotalBounds.height() * .5;
    double hdist = mwidth / hfov * MARGIN_FACTOR;
    double vdist = mheight / vfov * MARGIN_FACTOR;

    // x and y are offset so that the centre of the painting is the origin.
    float cx = (microscopeZoom.getXPosition() - 0.5f) * gridTotalBounds.width();
    float cy = (microscopeZoom.getYPosition() - 0.5f) * gridTotalBounds.height();
    float cz = this.tileZ + (float) Math.max(hdist, vdist);
    // The highlight corner is position minus half the size in image fractions; X 0.3 with width
    // 0.2 gives a corner at 0.2.
    float hx = microscopeZoom.getXPosition() - microscopeZoom.getSizeWidth() * 0.5f;
    float hy = microscopeZoom.getYPosition() - microscopeZoom.getSizeHeight() * 0.5f;
    float hxs = microscopeZoom.getSizeWidth();
    float hys = microscopeZoom.getSizeHeight();
    // X and Z are negated before they are handed on, while Y is passed as computed.
    beginMovementTo(
        new CameraZoomPosition(-cx, cy, -cz, hx, hy, hxs, hys),
        shouldPlayTransition(microscopeZoom));
  }

  /**
   * Needs overviewManager, which exists only after a tile info callback has run.
   */
  public void beginMovementTo(CameraZoomPosition zoom, boolean playTransition) {
    overviewManager.prepareMoveTo(zoom, playTransition);
    overviewManager.startMove();
  }

  /**
   * Keeps the current pyramid and only moves the camera when the same provider is already loaded.
   * Otherwise it turns drawing off, fetches tile info asynchronously, and in the callback replaces
   * the cache, grid bounds and overview manager under the renderer's lock before starting the
   * move. On failure it only logs, so initialized stays false and nothing is drawn.
   */
  public void setTileProvider(
      final TileProvider tileProvider, final cultural.MicroscopeZoom microscopeZoom,
      final FieldOfView fov) {
    // Start the audio track once the transition has completed.
    audioTrackPending = true;
    if (initialized && tileProvider.equals(this.tileProvider)) {
      beginMovementTo(microscopeZoom, fov);
      return;
    }
    this.tileProvider = tileProvider;
    this.initialized = false;
    Futures.addCallback(
        tileProvider.getTileInfo(),
        new FutureCallback<cultural.mobile.TileInfo>() {
          @Override
          public void onSuccess(cultural.mobile.TileInfo info) {
            synchronized (CardboardPaintingRenderer.this) {
              ImagePyramid<ImagePyramid.PaintingTile> newPyramid = ImagePyramid.newInstance(info);
              // The last level is the full-resolution one, so its pixel size sets the grid's
              // proportions.
              int widthAtTopZoom = newPyramid.getWidthPixelsAtLevel(newPyramid.getTotalLevels() - 1);
              int heightAtTopZoom =
                  newPyramid.getHeightPixelsAtLevel(newPyramid.getTotalLevels() - 1);
              gridTotalBounds = calculateGridBounds(TARGET_GRID_SIZE, widthAtTopZoom, heightAtTopZoom);
              // The old cache is cleared before a new one is made for the new provider.
              if (tileCache != null) {
                tileCache.clear();
              }
              tileCache = new TileProviderTileCache(tileProvider, newPyramid, TILE_CACHE_SIZE);
              overviewManager = new OverviewGridManager(gridTotalBounds, tileZ);
              initialized = true;
              beginMovementTo(microscopeZoom, fov);
            }
          }

          @Override
          public void onFailure(Throwable t) {
            Log.e(TAG, "Can't get TileInfo", t);
          }
        });
    // Reached only when the provider changed, so the head yaw is recaptured only for a new
    // painting.
    this.updateHeadTrackingInitialOffset = true;
  }

  /**
   * Both strings must be non-null, since checkNotNull throws otherwise; the textures are rebuilt
   * on the next finished frame.
   */
  public void setMetadata(String title, String creator) {
    this.metadataTitle = Preconditions.checkNotNull(title);
    this.metadataCreator = Preconditions.checkNotNull(creator);
    metadataUpdated.set(true);
  }

  /**
   * The next rebuild deletes the old textures and adds no text, because both strings are null.
   */
  public void clearMetadata() {
    this.metadataTitle = null;
    this.metadataCreator = null;
    metadataUpdated.set(true);
  }

  /**
   * Scales the pixel size so the longer edge equals regionWorldSpaceSize; 4000 by 3000 with size 5
   * gives a ratio of 0.00125 and bounds of 5 by 3.75. If both sizes are zero the ratio is infinite
   * and the bounds come out NaN.
   */
  private static RectF calculateGridBounds(float regionWorldSpaceSize, int widthAtTopZoom,
      int heightAtTopZoom) {
    float largestPixelEdge = Math.max(widthAtTopZoom, heightAtTopZoom);
    float pixelToWorldRatio = regionWorldSpaceSize / largestPixelEdge;
    return new RectF(0, 0,
        widthAtTopZoom * pixelToWorldRatio, heightAtTopZoom * pixelToWorldRatio);
  }

  /**
   * Renders text at half the surface width into a power-of-two bitmap and wraps it in a 2D sprite
   * with a transparency shader; it needs surfaceBounds, which onSurfaceChanged sets just before
   * calling it.
   */
  private CulturalSprite buildSpriteFromText(Paint paint, String text, float depth, float scale)
      throws OpenGLException {
    // Render the text
    Rect bounds = new Rect();
    Bitmap bitmap =
        GeometryHelper.renderTextToBitmap(
            text,
            surfaceBounds.width() / 2,
            LOADING_MESSAGE_LINE_SPACING,
            paint,
            bounds,
            0,
            false);

    RectF usedBounds = new RectF();
    bitmap = GeometryHelper.makePowerOf2Bitmap(bitmap, usedBounds);

    CulturalSprite cs = new CulturalSprite();
    CulturalTransparencyShader transparencyShader = new CulturalTransparencyShader();
    cs.setShader(transparencyShader);
    cs.init2D(bitmap, depth, scale, usedBounds.width(), usedBounds.height());
    return cs;
  }

  @Override
  public boolean onCardboardTrigger() {
    // The trigger is handled only after the overview manager exists and its transition has
    // finished.
    return overviewManager != null && overviewManager.isTransitionComplete();
  }

  @Override
  public boolean isGazeCursorActive() {
    // This renderer never shows a gaze cursor.
    return false;
  }

  /** GL-space coordinates of a camera zooming at a particular point, and a highlight to draw. */
  public static class CameraZoomPosition {
    // Camera coordinates
    public final float cameraX;
    /**
     * beginMovementTo fills the camera fields with world coordinates, with X and Z negated.
     */
    public final float cameraY;
    public final float cameraZ;
    // Highlighted area corners
    public final float highlightX;
    /**
     * Highlight values are image fractions: corner X and Y, and width and height, for example a
     * corner at 0.2 with size 0.2.
     */
    public final float highlightY;
    public final float highlightXSize;
    public final float highlightYSize;

    public CameraZoomPosition(
        float cameraX,
        float cameraY,
        float cameraZ,
        float highlightX,
        float highlightY,
        float highlightXSize,
        float highlightYSize) {
      this.cameraX = cameraX;
      this.cameraY = cameraY;
      this.cameraZ = cameraZ;
      this.highlightX = highlightX;
      this.highlightY = highlightY;
      this.highlightXSize = highlightXSize;
      this.highlightYSize = highlightYSize;
    }
  }
}
