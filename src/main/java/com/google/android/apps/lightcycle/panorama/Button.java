/*
 * Draws a textured sprite as an on-screen button and tells its MessageSender listeners about a
 * click when a touch is released inside it. The constructor turns a fractional position into
 * pixels, places the sprite there and builds a touch rectangle around it. draw and handleEvent
 * then read that geometry, along with the visible, enabled and rotation values set from outside.
 */
package com.google.android.apps.lightcycle.panorama;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.android.apps.lightcycle.opengl.Shader;
import com.google.android.apps.lightcycle.opengl.Sprite;

public class Button extends MessageSender implements GuiManager.GuiElement {
  private static final String TAG = Button.class.getSimpleName();

  public static final int CLICK = 1;

  private PointF mPositionPixels;
  private Sprite mSprite;
  private RectF mEventRect;

  private boolean mVisible = true;
  private boolean mEnabled = true;
  private float mRotationDegrees = 0.f;

  public Button(Context context,
                int drawableId,
                PointF position,
                float scale,
                Shader shader,
                int surfaceWidth,
                int surfaceHeight) {
    mSprite = new Sprite();
    mSprite.init2D(context, drawableId, -1, scale);
    // Position is a fraction of the surface, so x 0.5 on a 1080-pixel-wide surface lands at pixel
    // 540.
    mPositionPixels = new PointF(
        position.x * surfaceWidth,
        position.y * surfaceHeight);
    mSprite.setPosition(mPositionPixels);

    mSprite.setShader(shader);
    int halfSpriteWidth = mSprite.getWidth()/2;
    int halfSpriteHeight = mSprite.getHeight()/2;
    // Touch coordinates grow downward, so the rectangle mirrors y: with height 1000, a y fraction
    // of 0.1 gives sprite y 100 but a rectangle centred at 900.
    mEventRect = new RectF(
        mPositionPixels.x - halfSpriteWidth,
        surfaceHeight - mPositionPixels.y - halfSpriteHeight,
        mPositionPixels.x + halfSpriteWidth,
        surfaceHeight - mPositionPixels.y + halfSpriteHeight);
  }

  public PointF getPosition() {
    return mSprite.getPosition();
  }

  public Button(final Context context,
                final int drawableId,
                final PointF position,
                final Shader shader,
                int surfaceWidth,
                int surfaceHeight) {
    this(context, drawableId, position, 1.0f, shader, surfaceWidth, surfaceHeight);
  }

  public int getWidth() {
    return mSprite.getWidth();
  }

  public int getHeight() {
    return mSprite.getHeight();
  }

  public void setRotationDegrees(float degrees) {
    mRotationDegrees = degrees;
  }

  @Override
  public void draw(float[] transformMatrix) {
    if (mVisible) {
      // Switches to premultiplied-alpha blending for the sprite, then restores the usual
      // source-alpha mode so later draws are unaffected.
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      try {
        mSprite.drawRotatedScaled(transformMatrix, mRotationDegrees, 1.0f);
      } catch (OpenGLException e) {
        e.printStackTrace();
      }
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }
  }

  @Override
  public boolean handleEvent(MotionEvent event) {
    boolean handled = false;
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_UP:
        // Only a release inside the rectangle counts; hidden or disabled buttons leave the event
        // unhandled so other elements may take it.
        if (mEventRect.contains(event.getX(), event.getY())) {
          if (mVisible && mEnabled) {
            notifyAll(CLICK, 1, "");
            handled = true;
          }
        }
        break;
    }
    return handled;
  }

  @Override
  public void setVisible(boolean isVisible) {
    mVisible = isVisible;
  }

  @Override
  public void setEnabled(boolean isEnabled) {
    mEnabled = isEnabled;
  }
}
