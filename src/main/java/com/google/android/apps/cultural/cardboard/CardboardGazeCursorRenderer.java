/*
 * Draws one textured sprite as a gaze cursor that follows the head, but only while at least one of
 * the supplied event handlers reports an active cursor. The Cardboard view drives it.
 * onSurfaceChanged builds the sprite, and onNewFrame records the head's Euler angles. onDrawEye
 * runs once per eye and turns those angles into that eye's model-view-projection matrix before
 * drawing the sprite.
 */
package com.google.android.apps.cultural.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.google.android.apps.cultural.R;
import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Renderer that draws the VR gaze cursor.
 */
public class CardboardGazeCursorRenderer implements CardboardView.StereoRenderer {
  private static final String TAG = "CardboardGazeCursorRenderer";

  private final Context context;
  private final List<CardboardEventHandler> eventHandlers;
  private CulturalSprite gazeCursorSprite;
  /**
   * Distance at which the cursor sprite is placed; it is passed to init3D together with
   * GAZE_CURSOR_SCALE.
   */
  private final float gazeCursorDepth;

  private final CulturalGlUtils.MatrixHolder matrixHolder = new CulturalGlUtils.MatrixHolder();
  /**
   * Head pitch, yaw and roll in radians from the latest frame; only pitch (index 0) and yaw (index
   * 1) are used, so the cursor does not roll with the head.
   */
  private final float[] eulerAngles = new float[3];

  private static final float GAZE_CURSOR_SCALE = 0.3f;
  private static final float Z_NEAR = 0.1f;
  private static final float Z_FAR = 101.0f;

  /**
   * Set after the first draw failure so the warning is logged once rather than for every eye on
   * every frame.
   */
  private boolean drawErrorReported;

  public CardboardGazeCursorRenderer(
      Context context, List<CardboardEventHandler> eventHandlers, float gazeCursorDepth) {
    this.context = context;
    this.eventHandlers = eventHandlers;
    this.gazeCursorDepth = gazeCursorDepth;
  }

  @Override
  public void onRendererShutdown() {}

  @Override
  public void onSurfaceChanged(int width, int height) {
    try {
      // Runs on each surface change and replaces any earlier sprite; a failure is only logged.
      gazeCursorSprite = new CulturalSprite();
      gazeCursorSprite.setShader(new CulturalTransparencyShader());
      gazeCursorSprite.init3D(context, R.drawable.cardboard_gaze, GAZE_CURSOR_SCALE,
          gazeCursorDepth);
    } catch (OpenGLException e) {
      Log.w(TAG, "Failed to init gaze cursor");
    }
  }

  @Override
  public void onSurfaceCreated(EGLConfig config) {}

  @Override
  public void onNewFrame(HeadTransform headTransform) {
    headTransform.getHeadView(matrixHolder.headViewMatrix, 0);
    headTransform.getEulerAngles(eulerAngles, 0);
  }

  @Override
  public void onFinishFrame(Viewport viewport) {}

  @Override
  public void onDrawEye(Eye eye) {
    // Only draw VR cursor if one of our event handlers tells us to do so.
    boolean gazeCursorActive = false;
    // With an empty handler list the cursor is never drawn; the first handler that reports an
    // active cursor is enough to draw it.
    for (CardboardEventHandler handler : eventHandlers) {
      if (handler.isGazeCursorActive()) {
        gazeCursorActive = true;
        break;
      }
    }

    if (!gazeCursorActive) {
      return;
    }

    try {
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      Matrix.setLookAtM(matrixHolder.cameraMatrix, 0, 0, 0, 0.01f, 0, 0, 0, 0, 1, 0);
      Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);
      // Rotates by yaw about Y, then by pitch about X, so the sprite at its depth points the way
      // the head faces; for example, a yaw of 0.5 rad becomes about 28.6 degrees.
      Matrix.rotateM(matrixHolder.modelCubeMatrix, 0, (float) Math.toDegrees(eulerAngles[1]),
          0.0f, 1.0f, 0.0f);
      Matrix.rotateM(matrixHolder.modelCubeMatrix, 0, (float) Math.toDegrees(eulerAngles[0]),
          1.0f, 0.0f, 0.0f);
      // The eye view is combined with the fixed camera, then with the head-following model
      // rotation, then with the eye's projection, giving the matrix the sprite is drawn with.
      Matrix.multiplyMM(
          matrixHolder.viewMatrix, 0, eye.getEyeView(), 0, matrixHolder.cameraMatrix, 0);
      Matrix.multiplyMM(matrixHolder.modelViewMatrix, 0, matrixHolder.viewMatrix, 0,
          matrixHolder.modelCubeMatrix, 0);
      Matrix.multiplyMM(matrixHolder.modelViewProjectionMatrix, 0,
          eye.getPerspective(Z_NEAR, Z_FAR), 0, matrixHolder.modelViewMatrix, 0);
      gazeCursorSprite.getShader().bind();
      gazeCursorSprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);
    } catch (OpenGLException e) {
      if (!drawErrorReported) {
        Log.w(TAG, "Failed to draw overlay");
        drawErrorReported = true;
      }
    }
  }
}
