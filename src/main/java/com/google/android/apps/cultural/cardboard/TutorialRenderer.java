/*
 * Draws a stereo tutorial for a Cardboard viewer: three text pages, each with a heading, progress
 * dots and icon sprites, followed by a loading message under a spinning icon. onSurfaceCreated
 * links the shader program and resets the model matrix, and onSurfaceChanged records the surface
 * size. onFinishFrame then builds every sprite and text texture, retrying each frame until a build
 * succeeds. Each frame, onNewFrame sets the camera, and onDrawEye builds the per-eye projection
 * and light position before drawObjects picks what to draw from tutorialPage. The matrixHolder and
 * light arrays come from the caller and are overwritten here every frame, while onCardboardTrigger
 * and skipTutorialScreens move tutorialPage forward.
 */
package com.google.android.apps.cultural.cardboard;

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
import com.google.android.apps.cultural.util.TimeSource;
import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Renders the Cardboard tutorial screens.
 */
public class TutorialRenderer implements CardboardEventHandler, CardboardView.StereoRenderer {
  /**
   * Log tag, also passed to CulturalGlUtils.checkGLError so GL errors name this renderer.
   */
  private static final String TAG = "ci.TutorialRenderer";

  private final Context context;

  private static final float MENU_ICON_SIZE = 0.3f;
  private static final float CARDBOARD_ICON_DEPTH = -2.1f;
  private static final float MENU_ICON_DEPTH = -2.1f;
  private static final float INFO_ICON_DEPTH = -2.1f;
  private static final float CARDBOARD_ICON_SIZE = 0.5f;
  private static final float INFO_ICON_SIZE = CARDBOARD_ICON_SIZE;
  /**
   * Degrees of rotation about the Y axis, applied as +angle to the back icon and -angle to the
   * home icon in rebuildSceneObjects.
   */
  private static final float MENU_ICON_X_ANGLE = 10.0f;
  /**
   * Vertical translation shared by the cardboard, info, back and home icon transforms.
   */
  private static final float ICON_Y_OFFSET = -0.25f;

  private static final float PROGRESS_DOT_SIZE = 0.6f;
  /**
   * Vertical translation applied to all three progress dot sprites.
   */
  private static final float PROGRESS_DOT_Y_OFFSET = -0.7f;

  /**
   * Scene width that the surface width in pixels is mapped onto; with a 1000 px surface each text
   * pixel becomes 0.005 units, so a 400 px line is 2.0 units wide.
   */
  private static final float TARGET_TUTORIAL_WIDTH = 5.0f;
  /**
   * Wrap width in pixels handed to renderTextToBitmap, together with the line spacing and font
   * sizes below.
   */
  private static final int TUTORIAL_LINE_WIDTH = 400;
  private static final int TUTORIAL_LINE_SPACING = 2;
  private static final int TUTORIAL_DESC_FONT_SIZE = 20;
  private static final int TUTORIAL_HEADING_FONT_SIZE = 28;

  /**
   * Spin speed of the loading icon in degrees per millisecond; at 0.2 a full turn takes 1800 ms.
   */
  private static final float ICON_ROTATION_PER_MILLISEC = 0.2f;

  private static final float AMBIENT_LIGHT = 0.3f;
  private static final float DIFFUSE_LIGHT = 1.0f;

  // Drawing stuff
  private CulturalGlUtils.GlParamHolder glParams;
  /**
   * Multiplied by the model-view matrix in onDrawEye to produce lightPosInEyeSpace, which is
   * overwritten for each eye.
   */
  private final float[] lightPosInWorldSpace;
  private final float[] lightPosInEyeSpace;

  /**
   * Null until onSurfaceChanged runs; rebuildSceneObjects divides by its width, so the surface
   * must be sized before the first build.
   */
  private Rect surfaceBounds;

  /**
   * Filled by rebuildSceneObjects: slots 0 to 2 hold page text, slot 3 the loading message, and
   * slots 4 and 5 the two headings.
   */
  private RenderableText[] renderedText = new RenderableText[0];
  private static final int HEADING_1_INDEX = 4;
  private static final int HEADING_2_INDEX = 5;
  private static final int NUM_TUTORIAL_TEXTURES = 6;
  private static final float TUTORIAL_Z = -2.5f;
  private static final float TUTORIAL_TEXT_Y_OFFSET = 0.5f;
  private static final float HEADING_TEXT_Y_OFFSET = 0.87f;

  // Tutorial stuff
  private static final int TUTORIAL_PAGE_COUNT = 3;
  /**
   * Slots 0 to 2 are pages; any value of TUTORIAL_PAGE_COUNT or more means the tutorial is
   * complete, and triggers keep raising it past that.
   */
  private int tutorialPage;
  /**
   * GL texture names backing renderedText, one per slot; they are deleted before a rebuild
   * generates new ones.
   */
  private int[] tutorialTextureHandles;

  // Tracking when the tutorial is initialized, whether or not all gl objects have been created.
  private boolean tutorialInitialized;

  // Rendering stuff
  private CulturalGlUtils.MatrixHolder matrixHolder;
  private int glProgram;

  // Misc stuff
  private final float cameraZ;
  private final float zNear;
  private final float zFar;
  private final TimeSource timeSource;
  /**
   * Captured at construction as the zero point for the loading icon's rotation angle.
   */
  private final long initialTimeMillis;

  private CulturalSprite cardboardIconSprite;
  private CulturalSprite infoIconSprite;
  private CulturalSprite backIconSprite;
  private CulturalSprite homeIconSprite;
  /**
   * Indexed by tutorialPage, so it must have TUTORIAL_PAGE_COUNT entries once built.
   */
  private CulturalSprite[] progressDotSprites = new CulturalSprite[0];

  public TutorialRenderer(
      CulturalGlUtils.MatrixHolder matrixHolder, float[] lightPosInWorldSpace,
      float[] lightPosInEyeSpace, float cameraZ, float zNear, float zFar, Context context,
      TimeSource timeSource) {
    // The matrix holder and light arrays are stored as references and written in place during
    // rendering.
    this.matrixHolder = matrixHolder;
    this.lightPosInWorldSpace = lightPosInWorldSpace;
    this.lightPosInEyeSpace = lightPosInEyeSpace;

    this.cameraZ = cameraZ;
    this.zNear = zNear;
    this.zFar = zFar;
    this.context = context;

    this.timeSource = timeSource;
    this.initialTimeMillis = timeSource.currentTimeMillis();
  }

  @Override
  public boolean isGazeCursorActive() {
    // The tutorial reports no gaze cursor.
    return false;
  }

  @Override
  public void onDrawEye(Eye eye) {
    // Each eye starts from a cleared color and depth buffer.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    // Select our shader program.
    GLES20.glUseProgram(glProgram);

    // Set the vertex attributes.
    GLES20.glEnableVertexAttribArray(glParams.positionParam);
    // The position, normal, color and texture coordinate attributes are all enabled before any
    // quad or sprite is drawn.
    GLES20.glEnableVertexAttribArray(glParams.normalParam);
    GLES20.glEnableVertexAttribArray(glParams.colorParam);
    GLES20.glEnableVertexAttribArray(glParams.textureCoordParam);
    CulturalGlUtils.checkGLError(TAG, "colorParam");

    // Build the camera matrix and apply it to the ModelView.
    float[] cameraMatrix = new float[16];

    // The identity matrix times cameraMatrix leaves viewMatrix equal to the camera matrix; neither
    // the eye view nor headViewMatrix enters this product, so the content stays fixed in front of
    // the viewer.
    Matrix.setIdentityM(cameraMatrix, 0);
    Matrix.multiplyMM(matrixHolder.viewMatrix, 0, cameraMatrix, 0, matrixHolder.cameraMatrix, 0);
    Matrix.multiplyMM(
        matrixHolder.modelViewMatrix, 0, matrixHolder.viewMatrix, 0,
        matrixHolder.modelCubeMatrix, 0);

    // Only the projection differs between the two eyes.
    float[] perspective = eye.getPerspective(
        zNear, zFar);
    Matrix.multiplyMM(
        matrixHolder.modelViewProjectionMatrix, 0, perspective, 0, matrixHolder.modelViewMatrix, 0);

    // Set the position of the light
    Matrix.multiplyMV(
        lightPosInEyeSpace, 0, matrixHolder.modelViewMatrix, 0, lightPosInWorldSpace, 0);

    GLES20.glUniform3f(
        glParams.lightPosParam, lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);
    GLES20.glUniform1f(glParams.lightScaleParam, DIFFUSE_LIGHT);
    CulturalGlUtils.checkGLError(TAG, "Light pos");

    drawObjects();
  }

  /**
   * Draws the current page from the state built by rebuildSceneObjects and does nothing until
   * tutorialInitialized is set.
   */
  private void drawObjects() {
    // We want 100% light color because just drawing textures.
    FloatBuffer colorBuffer = GeometryHelper.createColourBuffer(6, 1f, 1f, 1f, 1f);
    FloatBuffer normalBuffer = GeometryHelper.createAxisNormals(6);

    // Enable blending of multiple textures/sprites.
    GLES20.glEnable(GLES20.GL_BLEND);
    // Standard alpha blending, so transparent parts of text bitmaps and icons show what lies
    // behind them.
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    if (tutorialInitialized) {
      try {
        // Tutorial text and headings are drawn as textured quads.
        int headingIndex;
        // Page 0 uses the first heading, and pages 1 and 2 share the second.
        if (tutorialPage == 0) {
          // First tutorial screen has its own heading.
          headingIndex = HEADING_1_INDEX;
        } else {
          headingIndex = HEADING_2_INDEX;
        }
        // Headings appear only on the three pages and are dropped once the loading message is
        // showing.
        if (tutorialPage < TUTORIAL_PAGE_COUNT) {
          RenderableText heading = renderedText[headingIndex];
          CulturalGlUtils.drawTriangles(glParams, 6, colorBuffer, heading.geometry,
              normalBuffer, heading.glTextureHandle, heading.textureCoords, DIFFUSE_LIGHT,
              AMBIENT_LIGHT, matrixHolder.modelViewProjectionMatrix);
        }

        // Past the last page the loading message is shown.
        RenderableText textToDraw = renderedText[Math.min(tutorialPage, TUTORIAL_PAGE_COUNT)];
        // Example: tutorialPage 5 gives min(5, 3) = 3, which is the loading message slot.
        CulturalGlUtils.drawTriangles(glParams, 6, colorBuffer, textToDraw.geometry,
            normalBuffer, textToDraw.glTextureHandle, textToDraw.textureCoords, DIFFUSE_LIGHT,
            AMBIENT_LIGHT, matrixHolder.modelViewProjectionMatrix);

        // Each page shows its own dot image, so page 1 draws the 2-of-3 dot sprite.
        if (tutorialPage < TUTORIAL_PAGE_COUNT) {
          // Progress dots are showns on the first three pages.
          CulturalSprite sprite = progressDotSprites[tutorialPage];
          // drawNoBinding expects the sprite's shader to be bound already, so each draw binds it
          // first.
          sprite.getShader().bind();
          sprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);
        }

        // Draw icon sprites.
        switch (tutorialPage) {
          case 0:
            cardboardIconSprite.getShader().bind();
            cardboardIconSprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);
            break;

          case 1:
            infoIconSprite.getShader().bind();
            infoIconSprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);
            break;

          // The third page shows the back and home icons side by side, each turned by
          // MENU_ICON_X_ANGLE in opposite directions.
          case 2:
            backIconSprite.getShader().bind();
            backIconSprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);

            homeIconSprite.getShader().bind();
            homeIconSprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);
            break;

          // Reached only once the tutorial is complete, whether by triggers or by
          // skipTutorialScreens.
          default:
            // Draw rotation animation for cardboard icon
            cardboardIconSprite.getShader().bind();
            cardboardIconSprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);

            // Example: 4000 ms after construction gives 4000 * 0.2 = 800, and 800 % 360 = 80
            // degrees.
            float angle = (float) ((
                ((timeSource.currentTimeMillis() - initialTimeMillis)) * ICON_ROTATION_PER_MILLISEC)
                % 360.0f);

            // Read right to left, the matrix moves the icon's depth to the origin, rotates it
            // about Y, then moves it back, so the icon spins in place instead of orbiting the
            // camera. This replaces the ICON_Y_OFFSET transform and takes effect on the next draw.
            float[] transform = new float[16];
            Matrix.setIdentityM(transform, 0);
            Matrix.translateM(transform, 0, 0, 0, CARDBOARD_ICON_DEPTH);
            Matrix.rotateM(transform, 0, angle, 0, 1.0f, 0);
            Matrix.translateM(transform, 0, 0, 0, -CARDBOARD_ICON_DEPTH);
            cardboardIconSprite.setTransform(transform);
        }
      } catch (OpenGLException exception) {
        // The failure is only logged, and the next frame tries drawing again.
        Log.e(TAG, "Sprite drawing failed unexpectedly");
      }
    }
  }

  @Override
  public void onFinishFrame(Viewport viewport) {
    // Build the sprites and text textures once.
    if (!tutorialInitialized) {
      try {
        // If the build throws, tutorialInitialized stays false and the build is retried after the
        // next frame.
        rebuildSceneObjects();
      } catch (OpenGLException e) {
        Log.e(TAG, "Failed to initialize objects for drawing", e);
      }
    }
  }

  /**
   * Rasterizes a string, pads it to a power-of-two bitmap, uploads it to the given texture name
   * and returns a quad at TUTORIAL_Z sized by the text bounds times scaleFactor.
   */
  private RenderableText buildTexture(
      Paint paint, String string, float scaleFactor, float textHeightFactor, int textureHandle) {
    // Render the text to a bitmap
    Rect textBounds = new Rect();
    Bitmap keywordBitmap = GeometryHelper.renderTextToBitmap(
        string, TUTORIAL_LINE_WIDTH, TUTORIAL_LINE_SPACING, paint, textBounds, Color.BLACK, true);
    RectF textureBounds = new RectF();
    // textureBounds is filled by this call, and its width and height later set the texture
    // coordinates.
    keywordBitmap = GeometryHelper.makePowerOf2Bitmap(keywordBitmap, textureBounds);

    // Bind the bitmap to GL
    CulturalGlUtils.bindBitmapToGlTexture(keywordBitmap, textureHandle);
    // The pixels now live in the GL texture, so the bitmap's memory is released at once.
    keywordBitmap.recycle();

    // Note: Bitmaps and textures created for text have no mipmaps. This is acceptable
    // since when we render quads textured with a string of text, the quad will always
    // be in the same depth plane and will always map 1 to 1 to the screen. As such, a
    // mip map isn't useful and can instead cause artifacts.

    // Build the texture and geometry
    float[] transform = new float[16];
    // A zero angle makes this an identity rotation, leaving the quad facing the camera.
    float angle = 0f;
    Matrix.setRotateM(transform, 0, angle, 0, 1, 0);

    // The y argument is the offset minus half the scaled text height; with a 60 px tall text,
    // scale 0.005 and offset 0.5, this gives 0.5 - 0.15 = 0.35.
    FloatBuffer textGeometry =
        GeometryHelper.createVertexBuffer(GeometryHelper.convertVerticesToTriangles(
            GeometryHelper.createRotatedThumbnailVertices(
                transform, 0, textHeightFactor - textBounds.height() * scaleFactor / 2.0f,
                textBounds.width() * scaleFactor, textBounds.height() * scaleFactor,
                TUTORIAL_Z)));

    FloatBuffer uvs = GeometryHelper.createTexCoordinates(textureBounds.width(),
        textureBounds.height());

    return new RenderableText(textBounds, textGeometry, textureHandle, uvs);
  }

  /**
   * Builds every sprite and text texture. It needs a current GL context and a non-null
   * surfaceBounds, and it sets tutorialInitialized only after every step succeeds.
   */
  private void rebuildSceneObjects() throws OpenGLException {
    Log.i(TAG, "Rebuilding scene objects");

    // Init matrices for the sprites.
    float[] transform = new float[16];
    Matrix.setIdentityM(transform, 0);
    Matrix.translateM(transform, 0, 0, ICON_Y_OFFSET, 0);

    cardboardIconSprite = CulturalGlUtils.buildSpriteFromResource(
        context, R.drawable.cardboard, CARDBOARD_ICON_SIZE, CARDBOARD_ICON_DEPTH);
    // The cardboard and info icons share this upward translation, and nothing else turns them.
    cardboardIconSprite.setTransform(transform);

    infoIconSprite = CulturalGlUtils.buildSpriteFromResource(
        context, R.drawable.cardboard_annotation_h, INFO_ICON_SIZE, INFO_ICON_DEPTH);
    infoIconSprite.setTransform(transform);

    backIconSprite = CulturalGlUtils.buildSpriteFromResource(
        context, R.drawable.cardboard_back_selected, MENU_ICON_SIZE, MENU_ICON_DEPTH);

    homeIconSprite = CulturalGlUtils.buildSpriteFromResource(
        context, R.drawable.cardboard_home_selected, MENU_ICON_SIZE, MENU_ICON_DEPTH);

    progressDotSprites = new CulturalSprite[TUTORIAL_PAGE_COUNT];
    progressDotSprites[0] = CulturalGlUtils.buildSpriteFromResource(context,
        R.drawable.cardboard_tutorial_progress_1_of_3, PROGRESS_DOT_SIZE, CARDBOARD_ICON_DEPTH);
    progressDotSprites[1] = CulturalGlUtils.buildSpriteFromResource(context,
        R.drawable.cardboard_tutorial_progress_2_of_3, PROGRESS_DOT_SIZE, CARDBOARD_ICON_DEPTH);
    progressDotSprites[2] = CulturalGlUtils.buildSpriteFromResource(context,
        R.drawable.cardboard_tutorial_progress_3_of_3, PROGRESS_DOT_SIZE, CARDBOARD_ICON_DEPTH);

    // A fresh array gives the dots a transform separate from the icons' one.
    transform = new float[16];
    Matrix.setIdentityM(transform, 0);
    Matrix.translateM(transform, 0, 0, PROGRESS_DOT_Y_OFFSET, 0);
    for (CulturalSprite sprite : progressDotSprites) {
      sprite.setTransform(transform);
    }

    float angle = MENU_ICON_X_ANGLE;

    transform = new float[16];
    Matrix.setIdentityM(transform, 0);
    // The rotation about Y comes before the Y offset, placing the back icon MENU_ICON_X_ANGLE
    // degrees to one side and the home icon (below) the same angle to the other.
    Matrix.rotateM(transform, 0, angle, 0, 1, 0);
    Matrix.translateM(transform, 0, 0, ICON_Y_OFFSET, 0);
    backIconSprite.setTransform(transform);

    transform = new float[16];
    Matrix.setIdentityM(transform, 0);
    Matrix.rotateM(transform, 0, -angle, 0, 1, 0);
    Matrix.translateM(transform, 0, 0, ICON_Y_OFFSET, 0);
    homeIconSprite.setTransform(transform);

    // A retry after an earlier failed build frees the texture names that build had already
    // generated.
    if (tutorialTextureHandles != null) {
      GLES20.glDeleteTextures(NUM_TUTORIAL_TEXTURES, tutorialTextureHandles, 0);
    }
    renderedText = new RenderableText[NUM_TUTORIAL_TEXTURES];
    tutorialTextureHandles = new int[NUM_TUTORIAL_TEXTURES];
    GLES20.glGenTextures(NUM_TUTORIAL_TEXTURES, tutorialTextureHandles, 0);

    // Pixels-to-scene factor shared by every text quad; it depends on the width recorded in
    // onSurfaceChanged.
    float scaleFactor = TARGET_TUTORIAL_WIDTH / surfaceBounds.width();
    Paint paint = GeometryHelper.createPaint(TUTORIAL_DESC_FONT_SIZE);

    renderedText[0] = buildTexture(paint,
        context.getResources().getString(R.string.cardboard_tutorial_1), scaleFactor,
        TUTORIAL_TEXT_Y_OFFSET, tutorialTextureHandles[0]);

    String tutorialStringStartStart =
        String.valueOf(context.getResources().getString(R.string.cardboard_tutorial_2_1));
    String tutorialStringEnd =
        String.valueOf(context.getResources().getString(R.string.cardboard_tutorial_2_2));

    // The second page joins two string resources with a newline so they render as separate lines.
    String tutorialString = new StringBuilder(
        tutorialStringStartStart.length() + 1 + tutorialStringEnd.length()).append(
            tutorialStringStartStart).append("\n").append(tutorialStringEnd).toString();

    renderedText[1] = buildTexture(paint, tutorialString, scaleFactor, TUTORIAL_TEXT_Y_OFFSET,
        tutorialTextureHandles[1]);

    renderedText[2] = buildTexture(paint,
        context.getResources().getString(R.string.cardboard_tutorial_3), scaleFactor,
        TUTORIAL_TEXT_Y_OFFSET, tutorialTextureHandles[2]);

    renderedText[3] = buildTexture(paint,
        context.getResources().getString(R.string.cardboard_loading_message), scaleFactor,
        TUTORIAL_TEXT_Y_OFFSET, tutorialTextureHandles[3]);

    // The same paint is reused, so the larger heading size must be set only after all body texts
    // are built.
    paint.setTextSize(TUTORIAL_HEADING_FONT_SIZE);

    renderedText[HEADING_1_INDEX] = buildTexture(paint,
        context.getResources().getString(R.string.cardboard_tutorial_1_0), scaleFactor,
        HEADING_TEXT_Y_OFFSET, tutorialTextureHandles[4]);

    renderedText[HEADING_2_INDEX] = buildTexture(paint,
        context.getResources().getString(R.string.cardboard_tutorial_2_0), scaleFactor,
        HEADING_TEXT_Y_OFFSET, tutorialTextureHandles[5]);

    // Sprites and tutorial text have been succesfully created.
    tutorialInitialized = true;
  }

  @Override
  public void onNewFrame(HeadTransform headTransform) {
    // Set the program
    GLES20.glUseProgram(glProgram);

    // Attribute and uniform locations are looked up again from the program on every frame.
    glParams = new CulturalGlUtils.GlParamHolder(glProgram);

    // Build the current camera matrix.
    Matrix.setLookAtM(matrixHolder.cameraMatrix, 0, 0.0f, 0.0f, cameraZ, 0.0f, 0.0f, 0.0f, 0.0f,
        1.0f, 0.0f);

    headTransform.getHeadView(matrixHolder.headViewMatrix, 0);

    CulturalGlUtils.checkGLError(TAG, "onReadyToDraw");
  }

  @Override
  public void onRendererShutdown() {
    Log.i(TAG, "#onRendererShutdown");
  }

  @Override
  public void onSurfaceChanged(int width, int height) {
    Log.i(TAG, String.format("#onSurfaceChanged: %d, %d", width, height));

    // Stored for the next scene build, which sizes text from this width.
    surfaceBounds = new Rect(0, 0, width, height);
  }

  @Override
  public void onSurfaceCreated(EGLConfig eglConfig) {
    Log.i(TAG, "#onSurfaceCreated");
    // Clears to fully transparent black.
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

    int vertexShader =
        GeometryHelper.loadGLShader(context.getResources(), GLES20.GL_VERTEX_SHADER,
            R.raw.light_vertex);
    int gridShader =
        GeometryHelper
            .loadGLShader(context.getResources(), GLES20.GL_FRAGMENT_SHADER, R.raw.grid_fragment);

    // Vertex and fragment shaders are linked into the single program used for all quads.
    glProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(glProgram, vertexShader);
    GLES20.glAttachShader(glProgram, gridShader);
    GLES20.glLinkProgram(glProgram);
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);

    // Set the cube to the identity matrix.
    Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);
  }

  @Override
  public boolean onCardboardTrigger() {
    // Each trigger advances one page with no upper limit; from page 2 it moves to 3 and returns
    // false.
    tutorialPage++;
    // Returns true while tutorial pages remain.
    return !isTutorialComplete();
  }

  /**
   * Marks the tutorial as complete without showing its pages.
   */
  public void skipTutorialScreens() {
    // Jumps straight to the loading message without showing the pages.
    tutorialPage = TUTORIAL_PAGE_COUNT;
  }

  /**
   * @return True if all tutorial pages have been viewed.
   */
  public boolean isTutorialComplete() {
    // Uses >= because triggers can push tutorialPage beyond the page count.
    return tutorialPage >= TUTORIAL_PAGE_COUNT;
  }
}
