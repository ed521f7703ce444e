/*
 * Shows a small look-down menu in the VR view and turns Cardboard trigger presses into home or
 * back callbacks. The inner NavigationRenderer is driven as a stereo renderer. onNewFrame reads
 * the head angles and moves a state machine between hidden, shown, dismissed and error, and
 * onDrawEye draws the icons of the current list. onCardboardTrigger and isGazeCursorActive test
 * whether the head points at an icon. The tour position from the supplier picks either a two-icon
 * list (home, back) or a start-of-tour list that holds only a centered home icon.
 */
package com.google.android.apps.cultural.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.google.android.apps.cultural.R;
import com.google.android.apps.lightcycle.math.Vector3;
import com.google.android.apps.lightcycle.opengl.OpenGLException;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Menu that's attached to an overt UI for navigating an app.
 */
public class CardboardNavigationMenu {

  private static final boolean DEBUG = false;
  private static final String TAG = "ci.CardboadNavMenu";
  /**
   * Angular cones measured between the gaze and icon directions: 6 degrees to select an icon and a
   * wider 10 degrees to show the gaze cursor, so the cursor appears slightly before an icon can be
   * picked.
   */
  private static final float SELECT_LIMIT_ANGLE = (float) Math.toRadians(6.0);
  private static final float SELECT_LIMIT_ANGLE_GAZE = (float) Math.toRadians(10.0);

  private static final float Z_NEAR = 0.1f;
  private static final float Z_FAR = 101.0f;

  private final Supplier<Integer> tourPositionSupplier;
  private final Context context;
  /**
   * Supplied by the caller; onNewFrame and onDrawEye overwrite its camera, view and projection
   * matrices on each frame.
   */
  private final CulturalGlUtils.MatrixHolder matrixHolder;
  private final NavigationRenderer navigationRenderer;
  private final float[] headModelMatrix = new float[16];
  private final float[] headModelViewMatrix = new float[16];
  private CardboardNavigationMenuHandler navigationMenuHandler;
  /**
   * Current menu state, read by the renderer's callbacks and changed only through updateState.
   */
  private NavigationMenuState state = NavigationMenuState.INACTIVE;
  /**
   * Head pitch (index 0) and yaw (index 1) in radians from the latest onNewFrame, used by the icon
   * hit tests.
   */
  private float[] headTransformEulerAngles = new float[3];

  /**
   * Only FULL_MENU_SHOWN accepts trigger events; every other state reports false from
   * onCardboardTrigger.
   */
  private enum NavigationMenuState {
    INACTIVE(false),
    FULL_MENU_SHOWN(true),
    DISMISSED(false),
    ERROR(false);

    private final boolean acceptsTriggerEvents;

    NavigationMenuState(boolean acceptsTriggerEvents) {
      this.acceptsTriggerEvents = acceptsTriggerEvents;
    }

    public boolean isTriggerEventAccepted() {
      return acceptsTriggerEvents;
    }
  }

  /**
   * Callback interface for things implementing the navigation menu interface.
   */
  public interface CardboardNavigationMenuHandler {
    /**
     * Home button pressed.
     */
    public void homeButtonPressed();

    /**
     * Back button pressed.
     */
    public void backButtonPressed();
  }

  public CardboardNavigationMenu(
      Context context,
      CulturalGlUtils.MatrixHolder matrixHolder,
      CardboardNavigationMenuHandler navigationMenuHandler,
      Supplier<Integer> tourPositionSupplier) {
    this.context = context;
    this.matrixHolder = matrixHolder;
    navigationRenderer = new NavigationRenderer();

    this.navigationMenuHandler = Preconditions.checkNotNull(navigationMenuHandler);
    this.tourPositionSupplier = Preconditions.checkNotNull(tourPositionSupplier);
  }

  public class NavigationRenderer implements CardboardView.StereoRenderer, CardboardEventHandler {
    /**
     * Represents individual menu icon in the navigation menu.
     */
    private abstract class NavigationMenuIcon {
      private final CulturalSprite unselectedSprite;
      private final CulturalSprite selectedSprite;
      private float yaw;
      private float pitch;
      private final NavigationRenderer renderer;

      /**
       * The transform only places the sprites for drawing, while yaw and pitch, in degrees, are
       * used separately for hit testing, so the two must describe the same spot.
       */
      public NavigationMenuIcon(NavigationRenderer renderer, CulturalSprite unselectedSprite,
          CulturalSprite selectedSprite, float yaw, float pitch, float[] transform) {
        this.renderer = renderer;
        this.unselectedSprite = unselectedSprite;
        this.selectedSprite = selectedSprite;
        this.yaw = yaw;
        this.pitch = pitch;

        unselectedSprite.setTransform(transform);
        selectedSprite.setTransform(transform);
      }

      public CulturalSprite getSprite(boolean isSelected) {
        return isSelected ? selectedSprite : unselectedSprite;
      }

      public boolean isGazeCursorActive() {
        return isSelectedInternal(SELECT_LIMIT_ANGLE_GAZE);
      }

      public boolean isSelected() {
        return isSelectedInternal(SELECT_LIMIT_ANGLE);
      }

      /**
       * Measures the angle between two directions taken from the camera point, one to the icon and
       * one to the gaze point, and compares it with angleLimit in radians. The icon's yaw is
       * shifted by the yaw captured when the menu appeared, and Java's % keeps the dividend's
       * sign: for example, -20 plus -350 gives -370 % 360 = -10 degrees.
       */
      private boolean isSelectedInternal(float angleLimit) {
        // Take the cartesian form of the polar coordinates of where this menu item's icon is
        // located.
        Vector3 icon = GeometryHelper.polarToCartesian(
            MENU_ICON_SPRITE_Z,
            (float) Math.toRadians((yaw + renderer.getHeadTrackingYOffset()) % 360.0f),
            (float) Math.toRadians(pitch));

        // Do the same for the x, y, z rotation values of the head transform.
        float objectYaw = headTransformEulerAngles[1];
        float objectPitch = headTransformEulerAngles[0];
        // The gaze point lies along the head direction at radius 2.5 instead of 2.8; the head
        // angles are already in radians, while the icon's degrees are converted above.
        Vector3 gaze = GeometryHelper.polarToCartesian(MENU_ICON_SPRITE_Z + 0.3f, objectYaw,
            objectPitch);
        // Both directions start from the same camera position that onNewFrame uses, not from the
        // origin.
        Vector3 lookFrom = new Vector3(0, 0, CAMERA_Z);

        // Now find the triangle center, lookFrom, gaze formed by the menu item and the user's
        // head rotation direction.. and do the trigonometry!.
        Vector3 vLook = icon;
        Vector3 vNormalLook = gaze;
        vLook.subtract(lookFrom);
        vLook.normalize();
        vNormalLook.subtract(lookFrom);
        vNormalLook.normalize();
        // acos of the dot product of two unit vectors is the angle between them; for example, a
        // dot of 0.995 gives about 0.1 rad (5.7 degrees), which is inside the 6-degree select
        // cone.
        float theta = (float) Math.acos(vLook.dot(vNormalLook));
        return theta < angleLimit;
      }

      public abstract void iconSelectedAction();
    }

    /** Icons shown once the tour has moved past its start, and the icons shown at its start. */
    private List<NavigationMenuIcon> navigationIcons = new ArrayList<>();
    /**
     * Both lists are refilled in onSurfaceCreated; a tour position above 0 selects
     * navigationIcons, otherwise navigationIconsAtStart is used.
     */
    private List<NavigationMenuIcon> navigationIconsAtStart = new ArrayList<>();

    static final float CAMERA_Z = 0.01f;

    /**
     * Head yaw in degrees from the latest frame, and that yaw as captured when the menu was last
     * shown; the second one anchors the menu.
     */
    private float headTrackingYOffset;
    private float menuYOffsetAtDisplayTime;

    private static final float MENU_ICON_SPRITE_Z = -2.8f;
    private static final float MENU_ICON_SPRITE_LARGEST_DIMENSION = 0.5f;
    /**
     * Pitch thresholds in degrees: looking down to -50 or lower shows the menu, and raising the
     * head above -30 resets it. Between the two the state is kept, so small nods near one
     * threshold do not make the menu flicker.
     */
    private static final float MENU_X_OFFSET_DISPLAY = -50;
    private static final float MENU_X_OFFSET_CANCEL = -30;

    private static final float BACK_ICON_PITCH = -60.0f;
    private static final float HOME_ICON_PITCH = -60.0f;
    private static final float HOME_ICON_YAW = -20.0f;
    private static final float BACK_ICON_YAW = 20.0f;

    @Override
    public void onDrawEye(Eye eyeTransform) {
      updateMatrices(eyeTransform);

      // Blending lets the icons' alpha show through; with DEBUG off, face culling is disabled so
      // the sprites are drawn whichever way they face.
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      if (!DEBUG) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
      }

      // Only the shown state draws; INACTIVE, DISMISSED and ERROR draw nothing. A draw failure
      // moves the menu to ERROR, which stops drawing until onNewFrame resets the state.
      switch (state) {
        case FULL_MENU_SHOWN:
          try {
            int tourPosition = tourPositionSupplier.get();
            List<NavigationMenuIcon> icons = tourPosition > 0
                ? navigationIcons : navigationIconsAtStart;
            for (NavigationMenuIcon icon : icons) {
              CulturalSprite sprite = icon.getSprite(icon.isSelected());
              sprite.getShader().bind();
              sprite.drawNoBinding(matrixHolder.modelViewProjectionMatrix);
            }
          } catch (OpenGLException e) {
            Log.e(TAG, "Failed to draw full menu");
            updateState(NavigationMenuState.ERROR);
          }
          break;
        default:
          return;
      }
    }

    /**
     * Returns the yaw captured at display time, not the per-frame headTrackingYOffset, so hit
     * tests use the menu's anchored position.
     */
    public float getHeadTrackingYOffset() {
      return menuYOffsetAtDisplayTime;
    }

    @Override
    public void onFinishFrame(Viewport viewport) {}

    @Override
    public void onNewFrame(HeadTransform headTransform) {
      Matrix.setLookAtM(matrixHolder.cameraMatrix, 0, 0, 0, CAMERA_Z, 0, 0, 0, 0, 1, 0);
      headTransform.getHeadView(matrixHolder.headViewMatrix, 0);
      headTransform.getForwardVector(matrixHolder.forwardVector, 0);
      Matrix.multiplyMM(headModelMatrix, 0, matrixHolder.headViewMatrix, 0, matrixHolder.cameraMatrix, 0);
      Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);
      Matrix.multiplyMM(headModelViewMatrix, 0, matrixHolder.viewMatrix, 0, matrixHolder.modelCubeMatrix, 0);
      Matrix.rotateM(headModelViewMatrix, 0, menuYOffsetAtDisplayTime, 0.0f, 1.0f, 0.0f);

      // Example: a pitch of -0.9 rad is about -51.6 degrees, which from INACTIVE shows the menu
      // and records the current yaw. At -40 degrees nothing changes. At -25 degrees any state,
      // including DISMISSED and ERROR, returns to INACTIVE.
      headTransform.getEulerAngles(headTransformEulerAngles, 0);
      headTrackingYOffset = (float) Math.toDegrees(headTransformEulerAngles[1]);
      float xOffset = (float) Math.toDegrees(headTransformEulerAngles[0]);
      if (xOffset <= MENU_X_OFFSET_DISPLAY) {
        if (state == NavigationMenuState.INACTIVE) {
          updateState(NavigationMenuState.FULL_MENU_SHOWN);
          // The yaw is captured only on the change from INACTIVE to shown, so the menu stays fixed
          // in the world while the head turns.
          menuYOffsetAtDisplayTime = headTrackingYOffset;
        }
      } else if (xOffset > MENU_X_OFFSET_CANCEL) {
        updateState(NavigationMenuState.INACTIVE);
      }
    }

    @Override
    public void onRendererShutdown() {}

    @Override
    public void onSurfaceChanged(int width, int height) {}

    @Override
    public void onSurfaceCreated(EGLConfig glConfig) {
      // Each init3D call that returns false is turned into an OpenGLException, so every failure
      // ends in the single catch, which puts the menu in ERROR.
      try {
        // Create home icon.
        CulturalSprite homeInactiveSprite = new CulturalSprite();
        homeInactiveSprite.setShader(new CulturalTransparencyShader());
        CulturalSprite homeActiveSprite = new CulturalSprite();
        homeActiveSprite.setShader(new CulturalTransparencyShader());
        if (!homeInactiveSprite.init3D(
            context, R.drawable.cardboard_home_unselected, MENU_ICON_SPRITE_LARGEST_DIMENSION,
            MENU_ICON_SPRITE_Z)) {
          throw new OpenGLException("Failed to init home icon sprite");
        }
        if (!homeActiveSprite.init3D(
            context, R.drawable.cardboard_home_selected, MENU_ICON_SPRITE_LARGEST_DIMENSION,
            MENU_ICON_SPRITE_Z)) {
          throw new OpenGLException("Failed to init home icon sprite");
        }
        // Sprite placement: turned by the yaw about Y, tilted by the pitch about X, then rolled
        // about Z by the negated yaw.
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        Matrix.rotateM(transform, 0, HOME_ICON_YAW, 0, 1, 0);
        Matrix.rotateM(transform, 0, HOME_ICON_PITCH, 1, 0, 0);
        Matrix.rotateM(transform, 0, -HOME_ICON_YAW, 0, 0, 1);
        NavigationMenuIcon homeMenuItem = new NavigationMenuIcon(
            this, homeInactiveSprite, homeActiveSprite, HOME_ICON_YAW, HOME_ICON_PITCH, transform) {
          @Override
          public void iconSelectedAction() {
            CardboardNavigationMenu.this.navigationMenuHandler.homeButtonPressed();
          }
        };

        // Create the back icon.
        CulturalSprite backIconInactiveSprite = new CulturalSprite();
        backIconInactiveSprite.setShader(new CulturalTransparencyShader());
        CulturalSprite backIconActiveSprite = new CulturalSprite();
        backIconActiveSprite.setShader(new CulturalTransparencyShader());
        if (!backIconInactiveSprite.init3D(
            context, R.drawable.cardboard_back_unselected, MENU_ICON_SPRITE_LARGEST_DIMENSION,
            MENU_ICON_SPRITE_Z)) {
          throw new OpenGLException("Failed to init back icon sprite");
        }
        if (!backIconActiveSprite.init3D(
            context, R.drawable.cardboard_back_selected, MENU_ICON_SPRITE_LARGEST_DIMENSION,
            MENU_ICON_SPRITE_Z)) {
          throw new OpenGLException("Failed to init back icon sprite");
        }
        transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        Matrix.rotateM(transform, 0, BACK_ICON_YAW, 0, 1, 0);
        Matrix.rotateM(transform, 0, BACK_ICON_PITCH, 1, 0, 0);
        Matrix.rotateM(transform, 0, -BACK_ICON_YAW, 0, 0, 1);
        NavigationMenuIcon backIcon = new NavigationMenuIcon(this, backIconInactiveSprite,
            backIconActiveSprite, BACK_ICON_YAW, BACK_ICON_PITCH, transform) {
          @Override
          public void iconSelectedAction() {
            CardboardNavigationMenu.this.navigationMenuHandler.backButtonPressed();
          }
        };

        // Add these icons to the navigation menu.
        navigationIcons.clear();
        // navigationIcons is cleared just above so that a recreated surface does not duplicate
        // icons; a failure after this point leaves navigationIcons renewed but
        // navigationIconsAtStart unchanged.
        navigationIcons.add(homeMenuItem);
        navigationIcons.add(backIcon);

        // Create the center icon used at the start of tours for the home icon.
        CulturalSprite homeInactiveSpriteAtStart = new CulturalSprite();
        homeInactiveSpriteAtStart.setShader(new CulturalTransparencyShader());
        CulturalSprite homeActiveSpriteAtStart = new CulturalSprite();
        homeActiveSpriteAtStart.setShader(new CulturalTransparencyShader());
        if (!homeInactiveSpriteAtStart.init3D(
            context, R.drawable.cardboard_home_unselected, MENU_ICON_SPRITE_LARGEST_DIMENSION,
            MENU_ICON_SPRITE_Z)) {
          throw new OpenGLException("Failed to init home icon sprite");
        }
        if (!homeActiveSpriteAtStart.init3D(
            context, R.drawable.cardboard_home_selected, MENU_ICON_SPRITE_LARGEST_DIMENSION,
            MENU_ICON_SPRITE_Z)) {
          throw new OpenGLException("Failed to init home icon sprite");
        }
        // The start icon sits straight ahead at yaw 0, so only the pitch tilt is applied.
        transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        Matrix.rotateM(transform, 0, HOME_ICON_PITCH, 1, 0, 0);
        NavigationMenuIcon homeMenuItemAtStart =
            new NavigationMenuIcon(this, homeInactiveSpriteAtStart, homeActiveSpriteAtStart,
                0, HOME_ICON_PITCH, transform) {
              @Override
              public void iconSelectedAction() {
                CardboardNavigationMenu.this.navigationMenuHandler.homeButtonPressed();
              }
            };
        navigationIconsAtStart.clear();
        navigationIconsAtStart.add(homeMenuItemAtStart);
      } catch (OpenGLException e) {
        Log.e(TAG, "Failed to create our OpenGL objects");
        updateState(NavigationMenuState.ERROR);
      }
    }

    /**
     * When the menu is shown, the first icon within 6 degrees has its action run and the trigger
     * is consumed. With no icon hit, the menu is still dismissed but the trigger is reported as
     * not consumed.
     */
    @Override
    public boolean onCardboardTrigger() {
      if (state == NavigationMenuState.FULL_MENU_SHOWN) {
        int tourPosition = tourPositionSupplier.get();
        List<NavigationMenuIcon> icons = tourPosition > 0
            ? navigationIcons : navigationIconsAtStart;
        for (NavigationMenuIcon icon : icons) {
          if (icon.isSelected()) {
            // The state changes before the callback, so the menu is already dismissed when the
            // handler runs.
            updateState(NavigationMenuState.DISMISSED);
            icon.iconSelectedAction();
            return true;
          }
        }

        updateState(NavigationMenuState.DISMISSED);
        return false;
      }

      // Every state other than FULL_MENU_SHOWN has acceptsTriggerEvents set to false, so this
      // returns false.
      return state.isTriggerEventAccepted();
    }

    /**
     * True only while the menu is shown and the gaze is within 10 degrees of an icon in the
     * current list. For example, at 8 degrees the cursor shows, but the icon stays unselected and
     * a trigger would not pick it.
     */
    @Override
    public boolean isGazeCursorActive() {
      if (state == NavigationMenuState.FULL_MENU_SHOWN) {
        int tourPosition = tourPositionSupplier.get();
        List<NavigationMenuIcon> icons = tourPosition > 0
            ? navigationIcons : navigationIconsAtStart;
        for (NavigationMenuIcon icon : icons) {
          if (icon.isGazeCursorActive()) {
            return true;
          }
        }
      }

      return false;
    }

    public void setHeadTrackingYOffset(float value) {
      headTrackingYOffset = value;
    }

    /**
     * Builds the per-eye matrix the icons are drawn with: the eye view times the camera, then a
     * rotation about Y by the captured menu yaw, then the eye's projection for the 0.1 to 101
     * depth range.
     */
    private void updateMatrices(Eye eyeTransform) {
      Matrix.multiplyMM(
          matrixHolder.viewMatrix, 0, eyeTransform.getEyeView(), 0, matrixHolder.cameraMatrix, 0);
      float[] tempMatrix = new float[16];
      Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);
      Matrix.setRotateM(tempMatrix, 0, menuYOffsetAtDisplayTime, 0.0f, 1.0f, 0.0f);
      Matrix.multiplyMM(
          matrixHolder.modelViewMatrix, 0, matrixHolder.viewMatrix, 0, tempMatrix, 0);
      Matrix.multiplyMM(matrixHolder.modelViewProjectionMatrix, 0, eyeTransform
          .getPerspective(Z_NEAR, Z_FAR), 0, matrixHolder.modelViewMatrix, 0);
    }
  }

  /**
   * Single point for state changes; it records the new state without checking the transition.
   */
  private void updateState(NavigationMenuState newState) {
    state = newState;
  }

  /**
   * Returns the one renderer made in the constructor; its callbacks drive all menu behavior.
   */
  public NavigationRenderer getRenderer() {
    return navigationRenderer;
  }
}
