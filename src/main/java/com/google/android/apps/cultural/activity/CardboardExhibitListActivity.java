package com.google.android.apps.cultural.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.controller.CardboardExhibitListController;
import com.google.android.apps.cultural.cardboard.CulturalGlUtils;
import com.google.android.apps.cultural.cardboard.GeometryHelper;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * A screen that shows a 3D circular grid of exhibit thumbnails to the user.
 * This activity is primarily meant for use with Cardboard.
 *
 * The activity uses {@link CardboardView} which is an adapted version of
 * {@link android.opengl.GLSurfaceView}. The views are rendered using OpenGL
 * and the rendering is controlled by the StereoRenderer class defined in this
 * file.
 */
public class CardboardExhibitListActivity extends CardboardActivity
    implements CardboardExhibitListController.UI {

  private static final String TAG = "CardboardExhibitList";
  private static final boolean DEBUG = false;

  // We position and arrange the thumbnails on a ring around the user. The
  // camera position is specified by CAMERA_Z. Each thumbnail is placed on the
  // surface of an invisible cylinder. The radius of the cylinder is THUMB_Z.
  // The center of the cylinder coincides with the viewer. We don't actually
  // draw the cylinder, but the thumbnails are arranged as if they lie on the
  // surface of it.
  private static final float CAMERA_Z = 0.01f;
  private static final float THUMB_X = 5.0f;
  private static final float THUMB_Y = 3.36f;
  private static final float THUMB_Z = 12.0f;
  private static final float THUMB_ROTATE_DEGREES = 36.0f;
  private static final float Z_NEAR = 0.1f;
  private static final float Z_FAR = 101.0f;

  /**
   * Both limits are in radians.
   */
  private static final float PITCH_LIMIT = 0.22f;
  private static final float YAW_LIMIT = 0.18f;

  // Float buffer which holds the texture coordinates for a full thumb.
  private static final FloatBuffer TEXTURE_COORDS_FULL_REGION =
      GeometryHelper.createTexCoordinates(1.0f, 1.0f);

  /**
   * The number of thumbnails per batch. The exit card takes one more ring slot.
   */
  private static final int NUM_THUMBS = 9;

  // The following fields control the animation when a new exhibit list batch
  // is being displayed. When this is happening, the lights are turned off. The
  // number of such dark frames to remain after the lights are turned off can be
  // controlled using the NUM_DARK_FRAMES field.
  private static final int NUM_LIGHT_CHANGE_STEPS = 16;
  private static final int NUM_INTERPOLATION_STEPS = 10;
  /**
   * Each step changes the light scale by 1/16.
   */
  private static final float LIGHT_STEP_SIZE = 1.0f / NUM_LIGHT_CHANGE_STEPS;
  private static final int NUM_DARK_FRAMES = 25;

  // Maximum size in world units of one pixel of rendered text.
  private static final float TEXT_SCALING_LIMIT = 0.02f;
  private static final int TEXT_SIZE = 30;

  private static final long EXIT_LIST_ACTIVITY_DELAY_MILLIS = 2 * 1000;
  private static final int EXIT_CARD_THUMB_X = 512;
  private static final int EXIT_CARD_THUMB_Y = 372;

  // The following constants define the placement of the partner logo and name.
  public static final float PARTNER_NAME_WIDTH = 5.0f;
  private static final float PARTNER_NAME_X_OFFSET = 0.4f;
  private static final float PARTNER_NAME_Y_OFFSET = 3.3875f;
  private static final int PARTNER_NAME_TEXT_SIZE = 48;
  private static final float PARTNER_LOGO_SIZE = 1.5f;
  private static final float PARTNER_LOGO_Y_OFFSET = 3.2f;
  private static final float PARTNER_LOGO_X_OFFSET = -3.0f;

  // Depth at which the partner logo and name are placed.
  private static final float PARTNER_LOGO_Z = -9.0f;
  private static final float PARTNER_NAME_Z = -9.0f;

  private static final long VIBRATE_MILLIS = 50;

  // ID of the dummy exit card.
  private static final int DUMMY_EXIT_THUMBNAIL_ID = -1;

  /**
   * Intent extra key indicating whether "my exhibits" are being shown.
   */
  public static final String SHOWING_MY_EXHIBIT_KEY = "my-exhibit";

  private CardboardView cardboardView;

  private final float lightPosInWorldSpace[] = new float[] { 0.0f, 2.0f, 0.0f, 1.0f };
  private final float lightPosInEyeSpace[] = new float[4];

  private float headTrackingYOffset;
  private int glProgram;

  private CulturalGlUtils.GlParamHolder glParams;
  private final CulturalGlUtils.MatrixHolder matrixHolder = new CulturalGlUtils.MatrixHolder();

  // Queue of pending texture creation work and the textures created from it.
  // The work items are consumed on the GL thread.
  private ConcurrentLinkedQueue<TextureCreationWorkItem> textureCreationQueue;
  /**
   * Both maps are written in onFinishFrame and read in drawObjects, so only renderer callbacks
   * touch them.
   */
  private Map<Thumbnail, GlTextureHolder> thumbToImageMap;
  // Texture handle for the default texture. This texture is assigned to the
  // thumbnail views when actual data is not loaded yet.
  int blankTextureHandle;

  private Map<Thumbnail, GlTextureHolder> thumbToGlTextMap;
  private Vibrator vibratorService;

  /**
   * The light animation step, from 0 (fully lit) to NUM_LIGHT_CHANGE_STEPS - 1 (darkest).
   */
  private int lightFrame;
  /**
   * +1 while dimming, -1 while brightening. It starts at 0, so nothing moves until the first
   * trigger.
   */
  private int lightFrameDirection;
  private float[] lightScales;
  private float darkFrameCount;

  private int interpolationFrame;
  /**
   * Set once per drawn eye and applied once per frame in onFinishFrame.
   */
  private int interpolationDirection;

  private int lastSelectedThumbId;
  // current thumbnailList is a sublist of this list. The sublist gets
  // periodically replaced by a transition animation using the logic in
  // onFinishFrame method.
  private List<Thumbnail> allThumbnailList;
  private int currentThumbnailOffset;
  private Thumbnail dummyExitCardThumbnail;
  // Current list of thumbnails. This list changes over time with a small batch
  // of thumbnails changing at any given point. All of the thumbnails come from
  // allThumbnailList list.
  private List<Thumbnail> thumbnailList;
  GlTextureHolder partnerNameTextureHolder;
  GlTextureHolder partnerLogoTextureHolder;
  private CardboardExhibitListController exhibitListController;

  private BackgroundServiceProxy backgroundServiceProxy;

  private String initialExhibitId;

  private static final BitmapFactory.Options bitmapOptions;

  static {
    // Decode resources at their stored pixel size, so the texture size does not depend on screen
    // density.
    bitmapOptions = new BitmapFactory.Options();
    // Decode bitmaps without density scaling.
    bitmapOptions.inScaled = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cardboard_exhibit);
    cardboardView = (CardboardView) findViewById(R.id.tour_render_view);
    // The textures are made once, so the GL context that holds them is kept over a pause.
    cardboardView.setPreserveEGLContextOnPause(true);
    cardboardView.setRenderer(new ExhibitListRenderer());
    setCardboardView(cardboardView);

    allThumbnailList = new CopyOnWriteArrayList<Thumbnail>();
    thumbnailList = new CopyOnWriteArrayList<Thumbnail>();
    currentThumbnailOffset = 0;
    dummyExitCardThumbnail = new Thumbnail(
        null /* exhibit item */,
        DUMMY_EXIT_THUMBNAIL_ID,
        getResources().getString(R.string.cardboard_exit_exhibit_list));

    textureCreationQueue = new ConcurrentLinkedQueue<TextureCreationWorkItem>();
    // Add the work item needed to set up the dummy item.
    textureCreationQueue.add(new TextureCreationWorkItem(
          null /* bitmap */, dummyExitCardThumbnail));

    thumbToImageMap = new HashMap<Thumbnail, GlTextureHolder>();
    thumbToGlTextMap = new HashMap<Thumbnail, GlTextureHolder>();

    exhibitListController = new CardboardExhibitListController();
    Intent intent = getIntent();

    if (intent != null) {
      if (intent.getBooleanExtra(SHOWING_MY_EXHIBIT_KEY, false)) {
        exhibitListController.setShowingMyExhibits(true /* show "my exhibit" */);
      }

      if (intent.getStringExtra("exhibit_id") != null) {
        initialExhibitId = intent.getStringExtra("exhibit_id");
      }
    }
    CulturalApplication culturalApp = CulturalApplication.get(this);
    backgroundServiceProxy = new BackgroundServiceProxy(culturalApp);
    backgroundServiceProxy.bind(this);
    exhibitListController.setBackgroundServiceProxy(backgroundServiceProxy);
    exhibitListController.setMainExecutor(culturalApp.getMainExecutor_2());
    exhibitListController.setPreferences(culturalApp.getAndroidPreferences());
    exhibitListController.bindUI(this);
    ListenableFuture<ExhibitListData> loadedExhibits = exhibitListController.loadListData();
    // The activity cannot work without an initial load, so it fails immediately instead of showing
    // an empty ring.
    if (loadedExhibits == null) {
      throw new RuntimeException("Expected the controller to load the exhibit list");
    }

    vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    lightScales = new float[NUM_LIGHT_CHANGE_STEPS];
    for (int i = 0; i < NUM_LIGHT_CHANGE_STEPS; i++) {
      // Example: i = 8 gives 1 - 8/16 = 0.5. The scale never reaches 0, so the darkest step is
      // still dimly lit.
      lightScales[i] = 1.0f - LIGHT_STEP_SIZE * i;
    }

    // Treat long clicks as a Cardboard trigger.
    cardboardView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        onCardboardTrigger();
        return true;
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (backgroundServiceProxy != null) {
      backgroundServiceProxy.unbind(this);
    }
  }

  /**
   * glGetError reports one error flag per call. The first error found stops rendering with an
   * exception.
   */
  private static void checkGLError(String label) {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      Log.e(TAG, label + ": glError " + error);
      throw new RuntimeException(label + ": glError " + error);
    }
  }

  @Override
  public void onCardboardTrigger() {
    vibratorService.vibrate(VIBRATE_MILLIS);
    Thumbnail selectedThumb = getSelectedThumbnail();
    if (selectedThumb == null) {
      // If the user did not click on a thumbnail, assume that the user clicked
      // on the "next" button.
      if (lightFrame == 0) {
        // A press only takes effect when the lights are fully on (lightFrame 0). Presses during a
        // dim, dark or brighten phase are ignored.
        lightFrameDirection = 1;
        // We keep the screen dark for a chosen number of frames. After that, we
        // perform the usual interpolation and state transitions. Any change in
        // state is done when the frame has become completely dark.
        darkFrameCount = NUM_DARK_FRAMES;
      }
    } else {
      ExhibitListItemData exhibitListItemData = selectedThumb.getExhibitItemData();
      if (exhibitListItemData != null) {
        exhibitListController.startExhibitCardboard(
            exhibitListItemData.getExhibitId(),
            exhibitListItemData.getExhibitHash(),
            exhibitListItemData.getExhibitTitleHtml());
        // Finish this activity after a short delay.
        cardboardView.postDelayed(new Runnable() {
          @Override
          public void run() {
            CardboardExhibitListActivity.this.finish();
          }
        }, EXIT_LIST_ACTIVITY_DELAY_MILLIS);
      } else {
        // The clicked thumbnail must be the dummy thumbnail (i.e. the exit
        // card).
        finish();
      }
    }
  }

  /**
   * @param thumbnailNumber Thumbnail position
   * @return true if the thumbnail is near the gaze direction
   */
  private boolean isSelectedThumbnail(int thumbnailNumber) {
    float[] originVector = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
    float[] originVectorInEyeSpace = new float[4];
    float[] thumbnailTransform = new float[16];
    float[] tempMatrix = new float[16];

    // Move the view direction as if the thumbnail was at the origin. We can
    // then just find how close the vector to the origin from the view is.
    Matrix.setRotateM(
        thumbnailTransform, 0, -THUMB_ROTATE_DEGREES * thumbnailNumber, 0.0f, 1.0f, 0.0f);
    // Thumbnail n sits at -36·n degrees around the y axis, THUMB_Z units out. The 9 thumbnails
    // plus the exit card fill 10 slots, and 10 × 36° = 360°, so the ring closes with no overlap.
    Matrix.translateM(thumbnailTransform, 0, 0.0f, 0.0f, -THUMB_Z);

    // World to eye space
    Matrix.multiplyMM(
        tempMatrix, 0, matrixHolder.modelCubeMatrix, 0, thumbnailTransform, 0);
    // This overwrites the shared matrixHolder.modelViewMatrix. Callers that need the per-eye value
    // must upload or read it before calling, as drawObjects does.
    Matrix.multiplyMM(
        matrixHolder.modelViewMatrix, 0, matrixHolder.headViewMatrix, 0, tempMatrix, 0);
    Matrix.multiplyMV(
        originVectorInEyeSpace, 0, matrixHolder.modelViewMatrix, 0, originVector, 0);

    // The eye looks down the negative z axis, so -z is the forward distance. atan2 gives the
    // vertical and horizontal angles, in radians, between the gaze and the thumbnail's center.
    float pitch = (float) Math.atan2(originVectorInEyeSpace[1], -originVectorInEyeSpace[2]);
    float yaw = (float) Math.atan2(originVectorInEyeSpace[0], -originVectorInEyeSpace[2]);

    // Selection is a box around the gaze, ±0.22 rad (about 12.6°) in pitch and ±0.18 rad (about
    // 10.3°) in yaw, not a circle. It is tested against the head view only, so both eyes agree on
    // the result.
    return Math.abs(pitch) < PITCH_LIMIT && Math.abs(yaw) < YAW_LIMIT;
  }

  private Thumbnail getSelectedThumbnail() {
    int thumbnailNumber = 0;
    for (Thumbnail thumbnail : thumbnailList) {
      if (isSelectedThumbnail(thumbnailNumber++)) {
        return thumbnail;
      }
    }

    // The exit card takes the slot right after the last thumbnail, at index thumbnailList.size().
    // It can only be picked when at least one thumbnail is shown.
    if (!thumbnailList.isEmpty() && isSelectedThumbnail(thumbnailNumber++)) {
      return dummyExitCardThumbnail;
    }

    return null;
  }

  /**
   * Creates a texture object, and employs GLUtils.texImage2D to load bitmap
   * into it.
   * @param text Text to be turned into a texture
   * @param textSize Size of text in pixels
   * @param bounds {@link Rect}, which is filled with the pixel bounds of the text
   * @param region RectF, which is filled with the valid region of the texture
   * @return texture Texture ID
   */
  private int bindTextToTextureHandle(String text, int textSize, Rect bounds, RectF region) {

    // Create an empty, mutable bitmap
    Paint textPaint = GeometryHelper.createPaint(textSize);
    // Text bounds are measured from the baseline, so top is negative. With top -22 and bottom 6
    // the bitmap is 28 pixels high, and the baseline is drawn at 28 - 6 = 22 so descenders fit.
    textPaint.getTextBounds(text, 0, text.length(), bounds);
    // The text must measure at least one pixel each way, because createBitmap rejects a zero width
    // or height.
    Bitmap bitmap = Bitmap.createBitmap(
        bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
    Canvas canvas = new Canvas(bitmap);
    // Turn the transparent pixels to black pixels.
    bitmap.eraseColor(Color.BLACK);

    // Draw the text
    canvas.drawText(text, 0, bounds.height() - bounds.bottom, textPaint);

    bitmap = GeometryHelper.makePowerOf2Bitmap(bitmap, region);


    // Generate a texture object pointer array. Each of the pointers identifies a texture
    int[] texturePointerArray = new int[1];
    GLES20.glGenTextures(1, texturePointerArray, 0);

    // Bind texture
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePointerArray[0]);

    // Set-up filtering
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    // Nearest filtering without mipmaps keeps the padded texture usable as a single level.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    // Load the bitmap into the bound texture.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

    // texImage2D has already copied the pixels to GL, so the bitmap can be released.
    bitmap.recycle();

    return texturePointerArray[0];
  }

  private GlTextureHolder createTextureFromText(String text,
      int textSize, float centeredX, float y, float desiredMaxPixelsOnCylinder, float z) {
    Rect pixelRect = new Rect();
    RectF validRegion = new RectF();
    int textureHandle = bindTextToTextureHandle(text, textSize, pixelRect, validRegion);
    // Scale the text to fit within desiredMaxPixelsOnCylinder, capped at
    // TEXT_SCALING_LIMIT per pixel.
    float scaling = Math.min(desiredMaxPixelsOnCylinder / pixelRect.width(), TEXT_SCALING_LIMIT);

    // Example: a 400-pixel-wide name fitted to 5.0 units gives 5/400 = 0.0125 units per pixel, so
    // 60 pixels of height becomes 0.75 units. A 200-pixel name would give 0.025, which is capped
    // at 0.02, so it is drawn 4.0 units wide.
    return new GlTextureHolder(
        textureHandle, centeredX,
        y, pixelRect.width() * scaling, pixelRect.height() * scaling, z, validRegion);
  }

  private GlTextureHolder createTextureFromText(Thumbnail thumb, int textSize) {
    Rect bounds = new Rect();
    RectF region = new RectF();
    int textureHandle = bindTextToTextureHandle(thumb.getCaption(), textSize, bounds, region);

    return new GlTextureHolder(bounds, textureHandle, region);
  }

  /**
   * One world unit is 50 pixels. For example, a 250-pixel caption is 5.0 units wide, the same as
   * THUMB_X.
   */
  private static float getCenteredXCoordForWidth(int drawableWidth) {
    return drawableWidth / 50.0f;
  }

  private static float getYCoordForHeight(int drawableHeight) {
    return drawableHeight / 50.0f;
  }

  /**
   * Create an intent for the Cardboard exhibit list activity.
   * @param context Context
   * @param exhibitId ID of the exhibit
   * @param isForMyExhibits whether my exhibits is showing in the exhibit list
   */
  public static Intent createIntent(Context context, String exhibitId, boolean isForMyExhibits) {
    Intent intent = new Intent(context, CardboardExhibitListActivity.class);
    // The list is removed from the back stack once the user leaves it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.putExtra("exhibit_id", exhibitId);
    intent.putExtra(CardboardExhibitListActivity.SHOWING_MY_EXHIBIT_KEY, isForMyExhibits);
    return intent;
  }

  @Override
  public void startExhibitActivityCardboard(final String exhibitId, final String exhibitHash,
      String exhibitTitleHtml, boolean showingMyExhibitsOnList) {
    CulturalEasyTracker.getInstance().startExhibit(exhibitId, exhibitTitleHtml);
    Intent intent = CardboardExhibitActivity.createIntent(this, exhibitId, exhibitHash,
        showingMyExhibitsOnList, null /* viewToTransitionComparedId */,
        true /* isFromCardboardList */);
    startActivity(intent);
  }

  @Override
  public void startExhibitListActivityCardboard(String exhibitId,
      boolean isForMyExhibits) {
    CulturalEasyTracker.getInstance().activityStart(this, backgroundServiceProxy);
    Intent intent = createIntent(this, exhibitId, isForMyExhibits);
    startActivity(intent);
  }

  private Bitmap getPartnerImageForExitCard() {
    Bitmap emptyBitmap = Bitmap.createBitmap(
        EXIT_CARD_THUMB_X, EXIT_CARD_THUMB_Y, Bitmap.Config.ARGB_8888);
    // Set the background to black.
    emptyBitmap.eraseColor(0xff << 24);
    Bitmap partnerImage = BitmapFactory.decodeResource(getResources(), R.drawable.cardboard_leave);
    // Centers the leave image using integer division. An image larger than 512×372 gets negative
    // offsets and is clipped.
    float left = emptyBitmap.getWidth() / 2 - partnerImage.getWidth() / 2;
    float top = emptyBitmap.getHeight() / 2 - partnerImage.getHeight() / 2;
    Canvas canvas = new Canvas(emptyBitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    canvas.drawBitmap(partnerImage, left, top, paint);
    // The source image has already been drawn into the card, so it can be released.
    partnerImage.recycle();

    return emptyBitmap;
  }

  @Override
  public void notifyDataSetChanged() {
    List<ExhibitListItemData> allCardboardExhibits =
        Lists.newArrayList(Iterables.filter(exhibitListController.getExhibits(),
            new Predicate<ExhibitListItemData>() {
              @Override
              public boolean apply(ExhibitListItemData exhibitListItemData) {
                return exhibitListItemData.isCardboardExhibit();
              }
            }));
    // The thumbnail list only grows. Exhibits already turned into thumbnails are kept, and only
    // the new tail of the filtered list is processed.
    if (allThumbnailList.size() < allCardboardExhibits.size()) {
      // Get a bitmap for each thumbnail.
      List<ExhibitListItemData> notYetPopulatedExhibits = allCardboardExhibits.subList(
          allThumbnailList.size(), allCardboardExhibits.size());
      // Ids follow arrival order and stay unique even when a thumbnail is moved to the front. The
      // texture maps are keyed by Thumbnail object identity.
      int id = allThumbnailList.size();

      for (ExhibitListItemData itemData : notYetPopulatedExhibits) {
        final ListenableFuture<Bitmap> bitmap =
            backgroundServiceProxy.getExhibitCoverBitmap(
                CulturalBitmapFactory.INSTANCE, itemData.getExhibitId());
        final Thumbnail thumbnail = new Thumbnail(itemData, id++,
            itemData.getExhibitTitleHtml());
        Futures.addCallback(bitmap, new FutureCallback<Bitmap>() {
          @Override
          public void onFailure(Throwable t) {
            Log.e(TAG, "Bitmap loading failed", t);
            showErrorAndFinishActivity(R.string.network_error_message);
          }
          @Override
          public void onSuccess(Bitmap bitmap) {
            // The texture is created later on the GL thread. Until then the thumbnail is drawn
            // with blankTextureHandle.
            textureCreationQueue.add(new TextureCreationWorkItem(bitmap, thumbnail));
          }
        }, CulturalApplication.get(this).getMainExecutor_2());

        // Place the initialExhibit exhibit at the start of the thumbnail list
        if (initialExhibitId != null && initialExhibitId.equals(thumbnail.getExhibitItemData().getExhibitId())) {
          // The requested exhibit is put first so it appears in the first batch. itemData is never
          // null here, unlike the exit card's.
          allThumbnailList.add(0, thumbnail);
        } else {
          allThumbnailList.add(thumbnail);
        }
      }

      // Whenever new data arrives, the display resets to the first batch.
      currentThumbnailOffset = 0;
      int numberOfThumbnails = Math.min(allThumbnailList.size() - currentThumbnailOffset,
          NUM_THUMBS);
      thumbnailList = new CopyOnWriteArrayList<Thumbnail>();
      thumbnailList.addAll(allThumbnailList.subList(currentThumbnailOffset,
          currentThumbnailOffset + numberOfThumbnails));

      // Preload the next page if necessary
      if (exhibitListController.hasMoreExhibits()) {
        exhibitListController.loadMoreData();
      }
    }
  }

  @Override
  public void showDataErrorDialog() {
    showErrorAndFinishActivity(R.string.network_error_message);
  }

  private void showErrorAndFinishActivity(int messageId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.cardboard_error_title)
        .setMessage(messageId);
    builder.setPositiveButton(getResources().getString(R.string.error_dialog_ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // User clicked OK button
            finish();
          }
        });

    // Create and show the AlertDialog.
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * A glue class which joins together all the pieces of information needed to
   * draw a texture on the screen. Note that all methods should be called from
   * the GL thread.
   */
  private static class GlTextureHolder {
    // GL texture handle.
    private final int glTextureHandle;
    // Only one of vertexBufferArray and vertexBuffer is used depending on
    // whether the vertices vary with thumbnail position.
    private final FloatBuffer vertexBuffer;
    // Vertex buffer for each thumbnail position, created on demand.
    private final SparseArray<FloatBuffer> vertexBufferArray;
    // Texture coordinates covering the valid region of the texture.
    private final FloatBuffer texCoordsBuffer;
    // Pixel bounds; only set when the vertices vary with thumbnail position.
    private final Rect bounds;

    public GlTextureHolder(int glTextureHandle, float centeredX, float y, float width,
        float height, float z, RectF region) {
      this.glTextureHandle = glTextureHandle;
      float[] modelViewMatrix = new float[16];
      // A 0-degree rotation, so this is an identity orientation for the fixed placement.
      Matrix.setRotateM(modelViewMatrix, 0, 0, 1.0f, 0.0f, 0.0f);

      float vertices[][] = GeometryHelper.createRotatedThumbnailVertices(modelViewMatrix, centeredX
          , y, width, height, z);
      float[] triangleVertices = GeometryHelper.convertVerticesToTriangles(vertices);
      this.vertexBuffer = GeometryHelper.createVertexBuffer(triangleVertices);
      this.vertexBufferArray = null;
      this.texCoordsBuffer = GeometryHelper.createTexCoordinates(
          region.width(), region.height());
      this.bounds = null;
    }

    public GlTextureHolder(Rect bounds, int glTextureHandle, RectF region) {
      this.glTextureHandle = glTextureHandle;
      this.vertexBuffer = null;
      this.bounds = bounds;
      this.vertexBufferArray = new SparseArray<FloatBuffer>(NUM_THUMBS);
      this.texCoordsBuffer = GeometryHelper.createTexCoordinates(region.width(), region.height());
    }

    public int getGlTextureHandle() {
      return glTextureHandle;
    }

    /**
     * Holders made with the positioned constructor always return their single buffer. Holders made
     * from bounds build one per ring position.
     */
    public FloatBuffer getVertexBuffer(int drawPosition) {
      // When there is only one possible vertex buffer, it is stored in
      // vertexBuffer, otherwise it is stored in vertexBufferArray.
      if (vertexBuffer != null) {
        return vertexBuffer;
      } else {
        // The text is placed below the thumbnail at the given position.
        if (vertexBufferArray.get(drawPosition) == null) {
          // The caption is placed below the thumbnail, at y -3.16 and depth -9, turned to the same
          // ring angle. Each ring position computes its buffer once and caches it.
          float vertices[][] = GeometryHelper.createRotatedThumbnailVertices(
              drawPosition * -THUMB_ROTATE_DEGREES, -3.1599998f,
              getCenteredXCoordForWidth(bounds.width()), getYCoordForHeight(bounds.height()), -9.0f);
          float[] triangleVertices = GeometryHelper.convertVerticesToTriangles(vertices);
          vertexBufferArray.put(drawPosition, GeometryHelper.createVertexBuffer(triangleVertices));
        }
        return vertexBufferArray.get(drawPosition);
      }
    }
  }

  /**
   * Work item for texture creation. Each work item is consumed by the GL thread.
   */
  private static class TextureCreationWorkItem {
    final Bitmap bitmap;
    final Thumbnail thumbnail;

    public TextureCreationWorkItem(Bitmap bitmap, Thumbnail thumbnail) {
      this.bitmap = bitmap;
      this.thumbnail = thumbnail;
    }
  }

  /**
   * A thumbnail on the ring, together with its geometry and color buffers.
   */
  private static class Thumbnail {
    private static FloatBuffer normalBuffer = GeometryHelper.createAxisNormals(6);
    private static final FloatBuffer colorBuffer =
        GeometryHelper.createColourBuffer(6, 0.6f, 0.6f, 0.6f, 0.6f);
    private static final FloatBuffer colorBufferSelected =
        GeometryHelper.createColourBuffer(6, 1.0f, 1.0f, 1.0f, 1.0f);

    private final ExhibitListItemData itemData;
    private final int id;
    private final String caption;
    // Interpolated vertex buffers for each thumbnail position, created on demand.
    private final SparseArray<List<FloatBuffer>> vertexBufferListArray;
    // Color buffers for each interpolation step of the caption fade-in.
    private final List<FloatBuffer> colorBufferList;

    public Thumbnail(ExhibitListItemData itemData, int id, String caption) {
      this.itemData = itemData;
      this.id = id;
      this.caption = caption;
      this.vertexBufferListArray = new SparseArray<List<FloatBuffer>>(NUM_THUMBS);
      this.colorBufferList =
          GeometryHelper.createAlphaInterpolation(6, 0.0f, 1.0f, NUM_INTERPOLATION_STEPS);
    }

    public int getId() {
      return id;
    }

    public String getCaption() {
      return caption;
    }

    public FloatBuffer getVertexBufferForStep(int thumbnailPosition, int step) {
      if (vertexBufferListArray.get(thumbnailPosition) == null) {
        vertexBufferListArray.put(thumbnailPosition,
            GeometryHelper.createQuadZInterpolation(-THUMB_Z, -6.0f, NUM_INTERPOLATION_STEPS,
                thumbnailPosition * -THUMB_ROTATE_DEGREES, THUMB_X, THUMB_Y, 0.0f));
      }
      // step must be 0..NUM_INTERPOLATION_STEPS-1. The buffers for a ring position are built on
      // first use and reused afterwards.
      return vertexBufferListArray.get(thumbnailPosition).get(step);
    }

    public FloatBuffer getColorBuffer() {
      return colorBuffer;
    }

    public FloatBuffer getColorBufferForStep(int step) {
      // step has the same range as in getVertexBufferForStep, so the caption fades in step by step
      // with the thumbnail's animation.
      return colorBufferList.get(step);
    }

    public FloatBuffer getColorBufferSelected() {
      return colorBufferSelected;
    }

    public FloatBuffer getNormalsBuffer() {
      return normalBuffer;
    }

    public ExhibitListItemData getExhibitItemData() {
      return itemData;
    }
  }

  /**
   * The renderer class for the activity. The CardboardView calls the (StereoRenderer)
   * methods of this class to set up scene and the renderer needs to implement
   * these methods.
   */
  private class ExhibitListRenderer implements CardboardView.StereoRenderer {

    /**
     * Called by {@link CardboardView} once per eye to draw each frame.
     */
    @Override
    public void onDrawEye(Eye eye) {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

      GLES20.glEnableVertexAttribArray(glParams.positionParam);
      GLES20.glEnableVertexAttribArray(glParams.normalParam);
      GLES20.glEnableVertexAttribArray(glParams.colorParam);
      GLES20.glEnableVertexAttribArray(glParams.textureCoordParam);
      checkGLError("enableParams");

      // Build the ModelView and ModelViewProjection matrices
      // for calculating cube position and light.
      Matrix.multiplyMM(
          matrixHolder.viewMatrix, 0, eye.getEyeView(), 0, matrixHolder.cameraMatrix, 0);

      // Calculate eye-space light position
      Matrix.multiplyMV(
          lightPosInEyeSpace, 0, matrixHolder.viewMatrix, 0, lightPosInWorldSpace, 0);
      GLES20.glUniform3f(glParams.lightPosParam, lightPosInEyeSpace[0],
          lightPosInEyeSpace[1], lightPosInEyeSpace[2]);
      // lightScales[0] is 1.0 (fully lit) and lightScales[15] is 0.0625, the darkest step.
      GLES20.glUniform1f(glParams.lightScaleParam, lightScales[lightFrame]);
      checkGLError("Light pos");

      Matrix.multiplyMM(
          matrixHolder.modelViewMatrix, 0, matrixHolder.viewMatrix, 0,
          matrixHolder.modelCubeMatrix, 0);
      Matrix.multiplyMM(
          matrixHolder.modelViewProjectionMatrix, 0, eye.getPerspective(Z_NEAR, Z_FAR), 0,
          matrixHolder.modelViewMatrix, 0);

      drawObjects();
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
      // Initialize the partner related textures. This needs to be done here once
      // we have a GL context.
      if (partnerLogoTextureHolder == null) {
        // Textures need the GL context, which only exists on the renderer thread. Until this has
        // run, drawObjects skips the partner logo and name.
        initializePartnerRelatedTextures();
      }

      interpolationFrame += interpolationDirection;
      // interpolationFrame stays within 0..NUM_INTERPOLATION_STEPS-1 (0..9), the valid step
      // indices for the vertex and color buffer lists.
      interpolationFrame = Math.max(Math.min(interpolationFrame, NUM_INTERPOLATION_STEPS - 1), 0);

      if (lightFrame == (NUM_LIGHT_CHANGE_STEPS - 1)) {
        // This runs only once the lights are at their darkest step. darkFrameCount starts at
        // NUM_DARK_FRAMES (25), so the batch swap happens on the 26th such frame, and then the
        // lights start coming back up.
        if (darkFrameCount-- <= 0) {
          // Start light increase.
          lightFrameDirection = -1;
          // The offset advances by the size of the batch just shown, not by NUM_THUMBS, and wraps
          // to 0 past the end. For example, with 20 thumbnails the offsets run 0, 9, 18, then 18 +
          // 2 = 20 wraps back to 0.
          currentThumbnailOffset += thumbnailList.size();
          if (currentThumbnailOffset >= allThumbnailList.size()) {
            currentThumbnailOffset = 0;
          }

          // The last batch may be short, here 2 of 9. If allThumbnailList is empty the sublist is
          // empty, and only the exit card is drawn.
          int numberOfThumbnails = Math.min(allThumbnailList.size() - currentThumbnailOffset,
                                            NUM_THUMBS);
          thumbnailList = new CopyOnWriteArrayList<Thumbnail>();
          thumbnailList.addAll(allThumbnailList.subList(currentThumbnailOffset,
                                                        currentThumbnailOffset + numberOfThumbnails));
        }
      }

      lightFrame += lightFrameDirection;
      // lightFrame stays within lightScales, from 0 (fully lit) to 15. When brightening reaches 0
      // it stops there, which lets onCardboardTrigger start the next transition.
      lightFrame = Math.max(Math.min(lightFrame, NUM_LIGHT_CHANGE_STEPS - 1), 0);

      // At most 1 entry is processed per frame.
      TextureCreationWorkItem it = textureCreationQueue.poll();
      // Upload at most one texture per frame to bound the GL work done between frames. GL calls
      // are only valid here, on the renderer thread.
      if (it != null) {
        Bitmap bitmap = it.bitmap;
        RectF region = new RectF();
        if (it.thumbnail.getId() == DUMMY_EXIT_THUMBNAIL_ID) {
          // The exit card's work item carries no bitmap, so its image is built here. The dummy id
          // -1 cannot clash with real ids, which start at 0.
          bitmap = getPartnerImageForExitCard();
        }
        int textureHandles[] = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);
        // The texture is padded to power-of-two sides. region receives the part holding the image,
        // and the texture coordinates are limited to that part.
        bitmap = GeometryHelper.makePowerOf2Bitmap(bitmap, region);
        CulturalGlUtils.bindBitmapToGlTexture(bitmap, textureHandles[0]);
        GlTextureHolder glTexture = new GlTextureHolder(
            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), textureHandles[0], region);
        thumbToImageMap.put(it.thumbnail, glTexture);
        checkGLError("Thumb texture creation");
        // The bitmap is not read again after being bound to the texture.
        bitmap.recycle();
        GlTextureHolder glTextHolder = createTextureFromText(it.thumbnail,
            TEXT_SIZE);
        checkGLError("Text rendering");
        thumbToGlTextMap.put(it.thumbnail, glTextHolder);
      }
    }

    /**
     * Creates the partner name and the partner icon textures.
     */
    private void initializePartnerRelatedTextures() {
      int[] textureHandle = new int[1];
      GLES20.glGenTextures(1, textureHandle, 0);

      Bitmap bitmap = BitmapFactory
          .decodeResource(getResources(), R.drawable.ic_logo, bitmapOptions);
      RectF region = new RectF();
      bitmap = GeometryHelper.makePowerOf2Bitmap(bitmap, region);
      CulturalGlUtils.bindBitmapToGlTexture(bitmap, textureHandle[0]);
      bitmap.recycle();

      partnerLogoTextureHolder = new GlTextureHolder(textureHandle[0],
          PARTNER_LOGO_X_OFFSET, PARTNER_LOGO_Y_OFFSET, PARTNER_LOGO_SIZE, PARTNER_LOGO_SIZE,
          PARTNER_LOGO_Z, region);

      String partnerName = getResources().getString(R.string.partner_name);
      partnerNameTextureHolder = createTextureFromText(partnerName,
          PARTNER_NAME_TEXT_SIZE, PARTNER_NAME_X_OFFSET, PARTNER_NAME_Y_OFFSET, PARTNER_NAME_WIDTH,
          PARTNER_NAME_Z);
    }

    @Override
    public void onRendererShutdown() {
      // This is an optional method, so just do nothing for now
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
      // This is an optional method, so just do nothing for now
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
      GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

      int vertexShader = GeometryHelper.loadGLShader(
          getResources(), GLES20.GL_VERTEX_SHADER, R.raw.light_vertex);
      int gridShader = GeometryHelper.loadGLShader(
          getResources(), GLES20.GL_FRAGMENT_SHADER, R.raw.grid_fragment);

      glProgram = GLES20.glCreateProgram();
      GLES20.glAttachShader(glProgram, vertexShader);
      GLES20.glAttachShader(glProgram, gridShader);
      GLES20.glLinkProgram(glProgram);

      // We assume that depth test is enabled throughout the activity.
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);

      // Object first appears directly in front of user.
      Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);
      // The first time the surface is created this offset is 0. If the surface is recreated, it
      // holds the yaw from the latest frame, so the ring is turned to face the user's current
      // direction.
      Matrix.rotateM(matrixHolder.modelCubeMatrix, 0, -headTrackingYOffset, 0.0f, 1.0f, 0.0f);

      int textureHandles[] = new int[1];
      GLES20.glGenTextures(1, textureHandles, 0);
      // A 16×16 opaque black placeholder, with power-of-two sides, shown until a thumbnail's image
      // texture exists.
      Bitmap blankBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
      // Opaque black: alpha is 0xff and the red, green and blue channels are
      // 0x00.
      int opaqueBlack = (0xff << 24);
      blankBitmap.eraseColor(opaqueBlack);
      CulturalGlUtils.bindBitmapToGlTexture(blankBitmap, textureHandles[0]);
      blankTextureHandle = textureHandles[0];
      checkGLError("Texture create (blank)");
    }

    private void drawObjects() {
      GLES20.glUniform1f(glParams.isFloorParam, 0.0f);
      GLES20.glUniformMatrix4fv(glParams.modelParam, 1, false, matrixHolder.modelCubeMatrix, 0);
      GLES20.glUniformMatrix4fv(glParams.modelViewParam, 1, false, matrixHolder.modelViewMatrix, 0);
      checkGLError("Matrices");

      // The default is to move the animation back toward step 0. Any thumbnail under the gaze
      // flips this to forward, and onFinishFrame applies the result.
      interpolationDirection = -1;

      if (partnerLogoTextureHolder != null) {
        // Partner items are drawn with the fully bright color buffer, which leaves the logo and
        // name at full color.
        CulturalGlUtils.drawTriangles(glParams, 6, Thumbnail.colorBufferSelected,
            partnerLogoTextureHolder.vertexBuffer, Thumbnail.normalBuffer,
            partnerLogoTextureHolder.glTextureHandle, partnerLogoTextureHolder.texCoordsBuffer,
            -1.0f, -1.0f,
            matrixHolder.modelViewProjectionMatrix);
      }

      if (partnerNameTextureHolder != null) {
        CulturalGlUtils.drawTriangles(glParams, 6, Thumbnail.colorBufferSelected,
            partnerNameTextureHolder.vertexBuffer, Thumbnail.normalBuffer,
            partnerNameTextureHolder.glTextureHandle,
            partnerNameTextureHolder.texCoordsBuffer,
            -1.0f, -1.0f,
            matrixHolder.modelViewProjectionMatrix);
      }

      checkGLError("Partner data");

      // Draw the current thumbnails followed by the dummy exit card.
      int thumbnailPosition = -1;
      List<Thumbnail> thumbnailListToDraw = new ArrayList<Thumbnail>();
      // The ring is drawn from a copy with the exit card appended, so the exit card's position
      // matches the slot used by getSelectedThumbnail.
      thumbnailListToDraw.addAll(thumbnailList);
      thumbnailListToDraw.add(dummyExitCardThumbnail);

      for (Thumbnail thumbnail : thumbnailListToDraw) {
        thumbnailPosition++;
        boolean isSelectedThumbnail = isSelectedThumbnail(thumbnailPosition);
        if (isSelectedThumbnail) {
          interpolationDirection = 1;
          // This may be the exit card's id, -1. That card's animation is then driven the same way
          // as any thumbnail's.
          lastSelectedThumbId = thumbnail.getId();
        }
        // It might be that the thumb is selected (i.e. close to the gaze), but
        // has not become completely visible. For this reason, we need to track
        // the animation stage of the selected thumbnail, and keep a reference to
        // it even after it is not selected.
        FloatBuffer colorBuffer =
            isSelectedThumbnail ? thumbnail.getColorBufferSelected() : thumbnail.getColorBuffer();
        GlTextureHolder textureHolder = thumbToImageMap.get(thumbnail);
        int textureId = (textureHolder == null) ? blankTextureHandle : textureHolder.getGlTextureHandle();
        // Only the most recently gazed-at thumbnail uses the current animation step, and every
        // other thumbnail stays at step 0. This lets it animate back after the gaze leaves instead
        // of snapping.
        FloatBuffer vertices = thumbnail.getVertexBufferForStep(thumbnailPosition,
            (thumbnail.getId() != lastSelectedThumbId) ? 0 : interpolationFrame);

        // Without an image texture the blank texture is drawn over its whole area. With one, only
        // the valid region of the padded texture is used.
        FloatBuffer textCoords = (textureHolder == null) ? TEXTURE_COORDS_FULL_REGION
                                                         : textureHolder.texCoordsBuffer;

        CulturalGlUtils.drawTriangles(glParams, 6, colorBuffer, vertices, thumbnail.getNormalsBuffer(),
            textureId, textCoords, -1.0f, -1.0f,
            matrixHolder.modelViewProjectionMatrix);

        checkGLError("Drawing thumb");

        if (isSelectedThumbnail) {
          // A caption is drawn only for the gazed-at thumbnail, and only once its text texture has
          // been uploaded.
          GlTextureHolder glTextHolder = thumbToGlTextMap.get(thumbnail);
          if (glTextHolder != null) {
            GLES20.glVertexAttribPointer(
                glParams.positionParam, 3, GLES20.GL_FLOAT, false, 0, glTextHolder.getVertexBuffer(
                    thumbnailPosition));

            GLES20.glVertexAttribPointer(
                glParams.colorParam, 4, GLES20.GL_FLOAT, false, 0,
                thumbnail.getColorBufferForStep(
                    (thumbnail.getId() != lastSelectedThumbId) ? 0 : interpolationFrame));

            GLES20.glVertexAttribPointer(glParams.textureCoordParam, 2,
                GLES20.GL_FLOAT, false, 0, glTextHolder.texCoordsBuffer);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextHolder.getGlTextureHandle());
            // The sampler reads texture unit 0, the unit bound just above.
            GLES20.glUniform1i(glParams.textureParam, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            checkGLError("Drawing text");
          }
        }

      }
    }

    /**
     * Called by {@link CardboardView} before drawing begins for each eye in the
     * frame. The headTransform parameter (type {@link HeadTransform}) describes the
     * head position and orientation for the frame.
     */
    @Override
    public void onNewFrame(HeadTransform headTransform) {
      // Store the head yaw in degrees.
      float headTrackingOffset[] = new float[3];
      headTransform.getEulerAngles(headTrackingOffset, 0);
      // Index 1 of the Euler angles is converted from radians to degrees and stored for
      // reorienting the ring.
      headTrackingYOffset = (float) Math.toDegrees(headTrackingOffset[1]);

      GLES20.glUseProgram(glProgram);
      // Attribute and uniform locations are looked up again every frame, before onDrawEye uses
      // them.
      glParams = new CulturalGlUtils.GlParamHolder(glProgram);

      // Set the camera position
      Matrix.setLookAtM(matrixHolder.cameraMatrix, 0,
          0.0f, 0.0f, CAMERA_Z,
          0.0f, 0.0f, 0.0f,
          0.0f, 1.0f, 0.0f);

      // Get the head transformation.
      headTransform.getHeadView(matrixHolder.headViewMatrix, 0);
      checkGLError("onReadyToDraw");
    }
  }
}
