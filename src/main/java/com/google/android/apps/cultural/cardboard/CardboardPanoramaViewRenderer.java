package com.google.android.apps.cultural.cardboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.StreetViewAnnotationData;
import com.google.android.apps.lightcycle.Constants;
import com.google.android.apps.lightcycle.math.Vector3;
import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.android.apps.lightcycle.opengl.TextureLoaderManager;
import com.google.android.apps.lightcycle.shaders.TransparencyShader;
import com.google.android.apps.lightcycle.util.Callback;
import com.google.android.apps.lightcycle.util.LG;
import com.google.common.base.Strings;
import com.google.vrtoolkit.cardboard.HeadTransform;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer to be used with the CardboardPanoramaView class.
 * Its function is rendering a panorama image on a partial sphere and setting it to the view.
 * Also displays markers at the locations of annotations attached to the panorama.
 */
public class CardboardPanoramaViewRenderer implements GLSurfaceView.Renderer, CardboardEventHandler {
  private static final String TAG = CardboardPanoramaViewRenderer.class.getSimpleName();
  private static final boolean DEBUG = false;

  // Sprite Constants
  private static final float SPRITE_Z = -2.8f;
  private static final float SPRITE_LARGEST_DIMENSION = 0.5f;

  /**
   * The caption (2.5) sits nearer than the markers (2.8), and both sit inside the panorama sphere
   * of radius 4.9, so depth testing keeps them in front of the image.
   */
  private static final float TEXT_Z = -2.5f;
  private static final float TEXT_SPRITE_SCALE = 4.0f;
  private static final float TEXT_SPRITE_LARGEST_DIMENSION = 0.5f;
  private static final int TEXT_FONT_SIZE = 28;  // In pixels.
  private static final int TEXT_TARGET_WIDTH = 450;  // In pixels.  The renderer will attempt to wrap text to keep it roughly below this width.
  private static final int TEXT_LINE_SPACING = 5; // In pixels.

  /**
   * 5 * 7 = 35 pixels. Text is offset by 35 / 2 = 17 pixels in integer division, so the right and
   * bottom borders are 18 pixels.
   */
  private static final int CAPTION_BORDER_SIZE = TEXT_LINE_SPACING * 7;

  // Hotspot selection constants
  // Amount of area around the point of regard to consider when selecting annotations for selection and action
  private static final float SELECT_LIMIT_ANGLE = (float) Math.toRadians(6);  // In radians
  /**
   * Gaze cursor at 10 degrees, selection at 6 degrees, and caption dismissal at 20 degrees, giving
   * a wide margin before an open caption starts its timeout.
   */
  private static final float SELECT_LIMIT_ANGLE_GAZE = (float) Math.toRadians(10);  // In radians
  private static final float SELECT_LIMIT_ANGLE_DISMISS = (float) Math.toRadians(20.0);

  // Animation properties
  protected int textureAnimationFrame;
  protected int textureAnimationDirection;
  protected int textureBrightFrameCount;

  protected boolean textureVisible;

  private static final float PANORAMA_FADE_IN_ALPHA = 0.05f;

  /** Curent parameters for the shader that controls panorama opacity for fade-in **/
  private float mPanoramaOpacity = 0.0f;

  /** Whether the rendering has been initialized **/
  private boolean mObjectsInitialized = false;

  /** The currently visible annotation caption. **/
  private CulturalSprite annotationCaptionSprite;

  // Text sprite textures
  private CulturalSprite textMarkerSprite;
  private CulturalSprite textMarkerSelectedSprite;
  private CulturalSprite textMarkerVisitedSprite;

  /** Reference to set of annotations so they can be rendered **/
  private List<StreetViewAnnotationData> annotations;

  // The transparency level of the rendered panorama image at the end of the fade-in animation
  private static final float FINAL_PANORAMA_OPACITY = 1.0f;

  // Reference to the data corresponding to the currently selected annotation
  private final AtomicReference<StreetViewAnnotationData> annotationDataRef = new AtomicReference<StreetViewAnnotationData>();

  // Renderer thread work queue,  Holds work items to be executed on the renderer thread
  private ConcurrentLinkedQueue<Runnable> rendererWorkQueue = new ConcurrentLinkedQueue<Runnable>();

  private final Context context;
  private final Resources resources;

  private final int annotationBackgroundColor;

  // Projection matrix
  private float[] mProjection = new float[16];

  private float[] mClientModelView = new float[16];
  private float[] mModelView = new float[16];
  private float[] mModelViewHeadingOnly = new float[16];

  private float[] mMVPMatrix = new float[16];
  private float[] mMVPMatrixHeadingOnly = new float[16];
  private float[] mOffsetMatrix = new float[16];
  private float[] mOffsetMatrixHeadingOnly = new float[16];
  private float[] headTransformEulerAngles = new float[3];
  private TransparencyShader mPanoSphereShader;
  private CardboardPartialSphere mPanoramaSphere;
  private CardboardPanoramaImage mImage;
  private GLSurfaceView mPanoramaView = null;
  private Callback<Void> mOnInitializedCallback = null;
  private boolean initializationRequired = false;

  /**
   * Bounds for the panorama in degrees.  Used to check if a point is inside the panorama.
   * Point is assumed inside if X is between bounds.left and bounds.right and Y is between bounds.bottom and bounds.top.
   * X and Y are in degrees and measured as follows:
   * X is horizontal is measured positive to right and right edge of center view is 0.
   * Y is vertical measured positive from bottom to top and top center is 0.
   *
   * This method really only works for narrow vertical field of view slivers.  Very strange things
   * might happen (including but not limited to failure to detect things that are actually inside)
   * if you use this for images with more area than on a long horizontal strip in the center of the field.
   */
  private RectF mImageBoundsDeg = new RectF();

  private Rect viewPortSize = new Rect();
  private float[] headViewMatrix = new float[16];

  private TextureLoaderManager mTextureLoaderManager;

  private volatile float mHeadingOffsetDeg;
  
  private float combinedHeadingOffset;

  private Typeface robotoTypeface;

  private Set<StreetViewAnnotationData> visitedAnnotations;

  private int autoDismissCounter;
  /**
   * Frames the gaze may stay outside the dismiss angle before the caption closes.
   */
  private static final int AUTO_DISMISS_REQUIRED_FRAMES = 40;

  /**
   * Creates a Renderer with a view and an image.
   *
   * @param panoramaView  the GLSurfaceView that is used to display the panorama image.
   * @param image         the panorama image to be displayed.
   */
  public CardboardPanoramaViewRenderer(
      GLSurfaceView panoramaView, CardboardPanoramaImage image, Context context) {
    this.mTextureLoaderManager = new TextureLoaderManager(image.getTileProvider());
    // Reads mPanoramaView when it fires, so the field must be set by then.
    this.mTextureLoaderManager.setTriggerRenderCallback(new Callback<Void>() {
      @Override
      public void onCallback(Void ignore) {
        mPanoramaView.requestRender();
      }
    });

    this.context = context;
    this.resources = context.getResources();
    this.annotationBackgroundColor = resources.getColor(R.color.quantum_blue_500);
    this.robotoTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    this.mPanoramaView = panoramaView;
    setPanoramaImage(image);

    Matrix.setIdentityM(mOffsetMatrix, 0);
    Matrix.setIdentityM(mOffsetMatrixHeadingOnly, 0);

    Matrix.setIdentityM(mClientModelView, 0);

    annotations = new CopyOnWriteArrayList<>();
    visitedAnnotations = new CopyOnWriteArraySet<>();
  }

  public void setModelViewMatrix(float[] modelViewMatrix) {
    // The source must hold at least 16 values.
    System.arraycopy(modelViewMatrix, 0, mClientModelView, 0, mClientModelView.length);
  }

  public void setProjectionMatrix(float[] projectionMatrix) {
    System.arraycopy(projectionMatrix, 0, mProjection, 0, mProjection.length);
  }

  /**
   * Sets heading offset in heading angles.
   * Heading angles are added clockwise starting from -Z axis pointing straight into the camera view.
   * A simple way to think about this is angle between north and view center of 0 is represented by
   * the heading of the view center in heading angles, so 90 is east, 180 is south and so on.
   *
   * @param headingOffsetDeg  offset in degrees
   */
  public synchronized void setHeadingOffset(float headingOffsetDeg) {
    this.mHeadingOffsetDeg = -headingOffsetDeg;
  }

  private void setPanoramaImage(CardboardPanoramaImage panoramaImage) {
    this.mImage = panoramaImage;
    mTextureLoaderManager.reset();

    float imageWidthDeg = (float) Math.toDegrees(mImage.getPanoWidthRad());
    // For example, an offset of pi/2 and a width of pi give left -90 and right 90. A top offset of
    // pi/4 and a height of pi/2 give top 45 and bottom -45.
    mImageBoundsDeg.left = (float) Math.toDegrees(mImage.getOffsetLeftRad() - Math.PI);
    mImageBoundsDeg.right = mImageBoundsDeg.left + imageWidthDeg;

    float imageHeightDeg = (float) Math.toDegrees(mImage.getPanoHeightRad());
    mImageBoundsDeg.top = 90 - (float) Math.toDegrees(mImage.getOffsetTopRad());
    mImageBoundsDeg.bottom = mImageBoundsDeg.top - imageHeightDeg;
  }

  /**
   * Sets a callback to be called after initialization. If the initialization is performed already,
   * callback will be called immediately.
   */
  public void setOnInitializedCallback(Callback<Void> callback) {
    // Only one callback is kept. If initialization is already done, it runs at once on the
    // caller's thread. Otherwise it runs from initRendering.
    this.mOnInitializedCallback = callback;
    if (mObjectsInitialized) {
      callback.onCallback(null);
    }
  }

  /** Free memory used in TextureLoaderManager. */
  public void destroy() {
    mTextureLoaderManager.reset();
  }

  /**
   * Configures some initial properties of the rendering.
   */
  private void initFrame() {
    // Clear the color and depth buffers.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

    // Enable depth testing for hidden-surface elimination.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
  }

  private float[] getCorrectedTransformMatrix(float heading, float pitch, float spriteScale) {
    float[] textTransform = new float[16];
    Matrix.setIdentityM(textTransform, 0);
    // Applied to vertices in reverse order: scale in X and Y only, then pitch about X, then
    // heading about Y relative to the panorama yaw offset.
    Matrix.rotateM(textTransform, 0, mImage.getPanoYawOffsetDegrees() - heading, 0, 1, 0);
    Matrix.rotateM(textTransform, 0, -pitch, 1, 0, 0);
    Matrix.scaleM(textTransform, 0, spriteScale, spriteScale, 1.0f);
    return textTransform;
  }

  /**
   * Splits a tilt of steepestAscentDegrees between two axes according to how far directionDegrees
   * is from the tilt direction. With a 10 degree tilt and equal directions, yaw is 10 and pitch is
   * 0. At a 90 degree difference, yaw is about 0 and pitch is 10. The returned vector holds pitch,
   * yaw and direction in that order, all in degrees.
   */
  private Vector3 rotationAnglesFromSteepestAscent(float directionDegrees,
      float steepestAscentDegrees, float steepestAscentDirectionDegrees) {
    float yaw = (float) (Math.toRadians(steepestAscentDegrees)
        * Math.cos(Math.toRadians(directionDegrees - steepestAscentDirectionDegrees)));
    float pitch = (float) (Math.toRadians(steepestAscentDegrees)
        * Math.sin(Math.toRadians(directionDegrees - steepestAscentDirectionDegrees)));
    return new Vector3((float) Math.toDegrees(pitch), (float) Math.toDegrees(yaw), directionDegrees);
  }

  /** Multiplies various matrices to compute global matrix **/
  private synchronized void updateMatrices() {
    // Calculate ModelView and ModelViewProjection matrices
    Matrix.multiplyMM(mModelView, 0, mClientModelView, 0, mOffsetMatrix, 0);
    Matrix.multiplyMM(mMVPMatrix, 0, mProjection, 0, mModelView, 0);

    Matrix.multiplyMM(mModelViewHeadingOnly, 0, mClientModelView, 0, mOffsetMatrixHeadingOnly, 0);
    Matrix.multiplyMM(mMVPMatrixHeadingOnly, 0, mProjection, 0, mModelViewHeadingOnly, 0);
  }

  private CulturalSprite getSpriteForAnnotationMarker(StreetViewAnnotationData annotationData, boolean isSelected) {
    // While a caption is shown, no marker is drawn as selected. Selected takes precedence over
    // visited.
    isSelected = annotationCaptionSprite != null ? false : isSelected;
    boolean isVisited = visitedAnnotations.contains(annotationData);
    CulturalSprite sprite = isSelected ?
        this.textMarkerSelectedSprite :
        isVisited ?
            this.textMarkerVisitedSprite :
            this.textMarkerSprite;
    // The three marker sprites are shared by all annotations, and this overwrites the shared
    // sprite's transform on every call. The sprite must therefore be drawn before the next
    // annotation is looked up, as drawScene does.
    sprite.setTransform(getCorrectedTransformMatrix(
        (float) annotationData.getStreetViewPoint().getHeading(),
        (float) annotationData.getStreetViewPoint().getPitch(),
        1f));
    return sprite;
  }

  private CulturalSprite createSpriteForTextAnnotation(StreetViewAnnotationData annotationData) {

    Paint textPaint = GeometryHelper.createPaint(TEXT_FONT_SIZE);
    textPaint.setTypeface(robotoTypeface);
    Rect targetTextRect = new Rect();
    Bitmap textBitmap = GeometryHelper.renderTextToBitmap(
            annotationData.getAnnotationText(),
            TEXT_TARGET_WIDTH,
            TEXT_LINE_SPACING,
            textPaint,
            targetTextRect,
            annotationBackgroundColor);
    // For example, a 225 pixel wide bitmap gives 0.5, and 0.5 / 0.5 = 1.0 is passed to init3D as
    // the largest dimension.
    float aspectScale = textBitmap.getWidth() / (float) TEXT_TARGET_WIDTH;
    // Add a border around the text, offsetting the text by half the border size
    textBitmap = GeometryHelper.resizeBitmap(textBitmap, textBitmap.getWidth() + CAPTION_BORDER_SIZE, textBitmap.getHeight() + CAPTION_BORDER_SIZE, annotationBackgroundColor, CAPTION_BORDER_SIZE / 2, CAPTION_BORDER_SIZE / 2);
    RectF imageRect = new RectF();
    // imageRect receives the part of the padded bitmap that holds the caption, and init3D uses it
    // as texture size.
    textBitmap = GeometryHelper.makePowerOf2Bitmap(textBitmap, imageRect);

    BitmapDrawable b = new BitmapDrawable(resources, textBitmap);

    CulturalSprite sprite = null;
    try {
      sprite = new CulturalSprite();
      sprite.setShader(new CulturalTransparencyShader());
      sprite.init3D(b, TEXT_SPRITE_LARGEST_DIMENSION / aspectScale, TEXT_Z, imageRect.width(), imageRect.height());
      // init3D has consumed the drawable, so the bitmap is released here.
      textBitmap.recycle();
    } catch (OpenGLException e) {
      Log.e(TAG, "Failed to create annotation shader");
    }
    sprite.setTransform(getCorrectedTransformMatrix(
        (float)annotationData.getStreetViewPoint().getHeading(),
        (float)annotationData.getStreetViewPoint().getPitch(),
        TEXT_SPRITE_SCALE));
    return sprite;
  }

  /**
   * Draw a frame.
   */
  private void drawScene() {
    updateMatrices();
    initFrame();
    try {

      GLES20.glLineWidth(1.0f);

      // Blending states for pano and label marker rendering
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

      mPanoSphereShader.bind();
      mPanoSphereShader.setAlpha(mPanoramaOpacity);
      mPanoramaSphere.draw(mMVPMatrix, new Vector3(0, 0, 1), 0);

      // Tracks the sprite, not the shader. Each sprite owns its own shader, so a bind is skipped
      // only when consecutive annotations use the same sprite.
      CulturalSprite lastAppliedShader = null;
      StreetViewAnnotationData selectedAnnotation = getSelectedAnnotation(SELECT_LIMIT_ANGLE);
      for (StreetViewAnnotationData annotationData : annotations) {
        boolean isSelected = annotationData == selectedAnnotation;
        CulturalSprite sprite = getSpriteForAnnotationMarker(annotationData, isSelected);

        // Avoid binding the shader unless it's necessary, as this is an
        // expensive operation.
        if (sprite != lastAppliedShader) {
          sprite.getShader().bind();
          lastAppliedShader = sprite;
        }
        // Relies on the shader bound above for this sprite.
        sprite.drawNoBinding(mMVPMatrixHeadingOnly);
      }

      if (annotationCaptionSprite != null) {
        annotationCaptionSprite.getShader().bind();
        annotationCaptionSprite.drawNoBinding(mMVPMatrixHeadingOnly);
      }

    } catch (OpenGLException e) {
      Log.e(TAG, "OpenGLException during drawing", e);
    }
  }

  private static void checkGLError(String glOperation) {
    int error;
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      Log.e(TAG, glOperation + ": glError " + error);
      // Throws on the first error found, so the loop runs at most once.
      throw new RuntimeException(glOperation + ": glError " + error);
    }
  }

  /**
   * Prepares OpenGL ES before we draw a frame.
   */
  @Override
  public void onDrawFrame(GL10 gl) {
    if (mObjectsInitialized) {
      if (initializationRequired) {
        mImage.getTileProvider().setMaximumTextureSize(getMaxTextureSize());
        mPanoramaSphere.setImage(mImage, mTextureLoaderManager);
        initializationRequired = false;
      }

      // Continue to render even when animation is not running because more texture might load
      if (mPanoramaView != null) {
        // Rendering continues every frame so tiles that finish loading later become visible.
        mPanoramaView.requestRender();
      }
      // Each frame closes 5% of the remaining gap to full opacity. From 0 this gives 0.05, then
      // 0.0975. From 1.0 it stays at 1.0.
      mPanoramaOpacity += (FINAL_PANORAMA_OPACITY - mPanoramaOpacity) * PANORAMA_FADE_IN_ALPHA;

      if (mObjectsInitialized) {
        drawScene();
      }
    }
  }

  /**
   * Equivalent to creating the Renderer, but can be called later to change the image.
   *
   * @param panoramaImage       the new image that will replace the existing one.
   * @param direction         direction in degrees representing the direction where the image center should be positioned
   * @param annotationDataList The list of annotations for this panorama
   */
  public synchronized void setImage(
      CardboardPanoramaImage panoramaImage,
      float direction, List<StreetViewAnnotationData> annotationDataList) {
    // mHeadingOffsetDeg is stored negated, so this adds the heading offset to direction. For
    // example, direction 30 and setHeadingOffset(90) give 30 - (-90) = 120. A new heading offset
    // takes effect only at the next setImage.
    combinedHeadingOffset = direction - this.mHeadingOffsetDeg;
    Matrix.setIdentityM(mOffsetMatrix, 0);
    Vector3 steepestAscentRotation = rotationAnglesFromSteepestAscent(panoramaImage.getPanoYawOffsetDegrees(),
        panoramaImage.getPanoTiltPitchOffsetDegrees(),
        panoramaImage.getPanoTiltYawOffsetDegrees());
    // rotateM multiplies on the right, so vertices get the two tilt rotations first and the
    // heading rotation last. The x component (pitch from rotationAnglesFromSteepestAscent) turns
    // about Z, and the y component (yaw) turns about X.
    Matrix.rotateM(mOffsetMatrix, 0, combinedHeadingOffset, 0, 1, 0);
    Matrix.rotateM(mOffsetMatrix, 0, -steepestAscentRotation.x, 0, 0, 1);
    Matrix.rotateM(mOffsetMatrix, 0, steepestAscentRotation.y, 1, 0, 0);

    // Save off a version of the matrix that applies only the heading offset rotation around the Y axis.
    Matrix.setIdentityM(mOffsetMatrixHeadingOnly, 0);
    Matrix.rotateM(mOffsetMatrixHeadingOnly, 0, combinedHeadingOffset, 0, 1, 0);

    this.mImage = panoramaImage;
    final TextureLoaderManager previousTextureLoaderManager = this.mTextureLoaderManager;
    this.mTextureLoaderManager = new TextureLoaderManager(panoramaImage.getTileProvider());
    this.mTextureLoaderManager.setTriggerRenderCallback(new Callback<Void>() {
      @Override
      public void onCallback(Void ignore) {
        mPanoramaView.requestRender();
      }
    });

    this.annotations.clear();
    this.visitedAnnotations.clear();

    if (annotationDataList != null) {
      // Keep only text annotations that have text
      for (StreetViewAnnotationData annotationData : annotationDataList) {
        if (annotationData.getAnnotationType() == 1
            && !Strings.isNullOrEmpty(annotationData.getAnnotationText()))
          annotations.add(annotationData);
      }
    }
    // Consumed on the next onDrawFrame after initialization, where the sphere switches to the new
    // image and TextureLoaderManager. Before that, the sphere still uses the previous ones.
    initializationRequired = true;
    // The previous tiles and textures are freed on the GL thread, before the frame that switches.
    mPanoramaView.queueEvent(new Runnable() {
      @Override
      public void run() {
        previousTextureLoaderManager.reset();
      }
    });
  }

  @Override
  public void onSurfaceChanged(GL10 unused, int width, int height) {
    // The viewport is recorded even if no image is set. Rendering objects are built only once.
    viewPortSize.set(0, 0, width, height);
    if (mImage == null) {
      Log.i(TAG, "Image file not set. Cannot initialize rendering.");
      return;
    }
    if (!mObjectsInitialized) {
      try {
        initRendering();
      } catch (OpenGLException e) {
        Log.e(TAG, "OpenGLException during init", e);
      }
    }
    LG.d("Rendering init completed.");
  }

  /**
   * Loads the vertex and grid fragment shaders and links them into a GL program.
   *
   * @param config The EGL configuration used when creating the surface.
   */
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    int vertexShader = GeometryHelper.loadGLShader(this.resources, GLES20.GL_VERTEX_SHADER, R.raw.light_vertex);
    int gridShader = GeometryHelper.loadGLShader(this.resources, GLES20.GL_FRAGMENT_SHADER, R.raw.grid_fragment);

    glProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(glProgram, vertexShader);
    GLES20.glAttachShader(glProgram, gridShader);
    GLES20.glLinkProgram(glProgram);

    checkGLError("onSurfaceCreated");
  }

  private int glProgram;

  private void initRendering() throws OpenGLException {
    // initRendering reads mImage and mTextureLoaderManager directly, so any change pending from
    // setImage is already applied here.
    initializationRequired = false;

    mPanoSphereShader = new TransparencyShader();

    final float kRadius = 4.9f;

    // Set the texture size in the provider, as this is used to determine the max tile level to load
    mImage.getTileProvider().setMaximumTextureSize(getMaxTextureSize());

    mPanoramaSphere = new CardboardPartialSphere(kRadius, mTextureLoaderManager);
    mPanoramaSphere.setImage(mImage, mTextureLoaderManager);
    mPanoramaSphere.setShader(mPanoSphereShader);

    textMarkerSprite = new CulturalSprite();
    textMarkerSprite.setShader(new CulturalTransparencyShader());
    textMarkerSelectedSprite = new CulturalSprite();
    textMarkerSelectedSprite.setShader(new CulturalTransparencyShader());
    textMarkerVisitedSprite = new CulturalSprite();
    textMarkerVisitedSprite.setShader(new CulturalTransparencyShader());

    textMarkerSprite.init3D(context, R.drawable.cardboard_annotation, SPRITE_LARGEST_DIMENSION, SPRITE_Z);
    textMarkerSelectedSprite.init3D(context, R.drawable.cardboard_annotation_h, SPRITE_LARGEST_DIMENSION, SPRITE_Z);
    textMarkerVisitedSprite.init3D(context, R.drawable.cardboard_annotation_visited, SPRITE_LARGEST_DIMENSION, SPRITE_Z);

    // Set the background color.
    GLES20.glClearColor(Constants.BACKGROUND_BLACK[0], Constants.BACKGROUND_BLACK[1],
        Constants.BACKGROUND_BLACK[2], Constants.BACKGROUND_BLACK[3]);

    // Set before the callback so the callback sees the renderer as initialized.
    mObjectsInitialized = true;
    if (mOnInitializedCallback != null) {
      mOnInitializedCallback.onCallback(null);
    }
  }

  /** Get allowed texture resolution.  See OpenGL doc for glGetIntegerv **/
  private int getMaxTextureSize() {
    int[] maxSize = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
    return maxSize[0];
  }

  public void onFinishFrame() {
    // At most one queued task runs per frame. Its RuntimeException is logged and does not stop the
    // frame.
    Runnable taskRunnable = rendererWorkQueue.poll();
    if (taskRunnable != null) {
      try {
        taskRunnable.run();
      } catch (RuntimeException re) {
        Log.e(TAG, "Runtime exception in renderer queued task", re);
      }
    }

    StreetViewAnnotationData currentAnnotation = annotationDataRef.get();
    if (currentAnnotation != null) {
      if (!isSelectedAnnotation(currentAnnotation, SELECT_LIMIT_ANGLE_DISMISS)) {
        // This is a post-decrement. Once the counter has been reset to 40, the caption clears on
        // the 41st consecutive frame with the gaze more than 20 degrees away. The counter is reset
        // only while the gaze is inside that limit. Clearing the reference removes the sprite on
        // the following frame, not this one.
        if (autoDismissCounter-- <= 0) {
          annotationDataRef.set(null);
        }
      } else {
        autoDismissCounter = AUTO_DISMISS_REQUIRED_FRAMES;
      }
      
    }

    // Remove a previous annotation if not yet rendered
    if (currentAnnotation == null && annotationCaptionSprite != null) {
      annotationCaptionSprite.remove();
      annotationCaptionSprite = null;
    }

    // Create the annotation sprite
    if (currentAnnotation != null && annotationCaptionSprite == null) {
      annotationCaptionSprite = createSpriteForTextAnnotation(currentAnnotation);
    }
  }
  
  private boolean isSelectedAnnotation(StreetViewAnnotationData annotation, float angleLimit) {
    // Java's % keeps the sign of the dividend, so the result lies in (-360, 360). Only its sine
    // and cosine matter.
    float headingDegrees = (float) ((mImage.getPanoYawOffsetDegrees() - annotation.getStreetViewPoint().getHeading() + combinedHeadingOffset) % 360.0);
    float heading = (float) Math.toRadians(headingDegrees);

    float pitch = (float) Math.toRadians(-annotation.getStreetViewPoint().getPitch());
    Vector3 annMarker = GeometryHelper.polarToCartesian(SPRITE_Z, heading, pitch);

    // Euler angle 1 is used as heading and angle 0 as pitch, both taken as radians like the marker
    // angles above.
    float headingGaze = headTransformEulerAngles[1];
    float pitchGaze = headTransformEulerAngles[0];
    Vector3 screenCenter = GeometryHelper.polarToCartesian(TEXT_Z, headingGaze, pitchGaze);

    // The eye sits 0.01 toward +Z. Markers (radius 2.8) and the gaze point (radius 2.5) are
    // measured from it, then normalized so the dot product is the cosine of the angle between
    // them.
    Vector3 eye = new Vector3(0, 0, 0.01f);

    // Subtract the eye point from the ann marker and gaze center and normalize so it's just a direction
    annMarker.subtract(eye);
    annMarker.normalize();
    screenCenter.subtract(eye);
    screenCenter.normalize();

    // Take the arccosine
    float theta = (float) Math.acos(annMarker.dot(screenCenter));

    return theta < angleLimit;
  }

  /**
   * Returns the first annotation that lies within the given angle of the gaze direction.
   *
   * @return The annotation that has been selected or null
   */
  private StreetViewAnnotationData getSelectedAnnotation(float selectionAngle) {
    // When markers overlap, the first one in list order wins.
    for (StreetViewAnnotationData annotation : annotations) {
      if (isSelectedAnnotation(annotation, selectionAngle)) {
        return annotation;
      }
    }
    return null;
  }

  @Override
  public boolean onCardboardTrigger() {
    // The nearby annotation is looked up before the reference is cleared. If a caption was open,
    // any trigger only closes it. Otherwise, the annotation within 6 degrees is opened and marked
    // visited.
    StreetViewAnnotationData previousSelection = getSelectedAnnotation(SELECT_LIMIT_ANGLE);
    StreetViewAnnotationData currentAnnotation = annotationDataRef.getAndSet(null);
    if (currentAnnotation == null) {
      if (previousSelection != null) {
        annotationDataRef.set(previousSelection);
        visitedAnnotations.add(previousSelection);
        return true;
      }
      return false;
    }
    
    // A visible caption was dismissed
    return true;
  }

  @Override
  public boolean isGazeCursorActive() {
    // The cursor uses 10 degrees, wider than the 6 degrees a trigger needs, and is hidden while a
    // caption is shown.
    return annotationCaptionSprite == null && getSelectedAnnotation(SELECT_LIMIT_ANGLE_GAZE) != null;
  }

  public void onNewFrame(HeadTransform headTransform) {
    headTransform.getHeadView(headViewMatrix, 0);
    headTransform.getEulerAngles(headTransformEulerAngles, 0);
  }
}
