/*
 * Runs the overview grid's move transition frame by frame. prepareMoveTo computes the grid bounds,
 * depth and offset animations for both the old and the new camera position. startMove then begins
 * the transition, and each onFinishFrame advances the frame counters and the grid alpha. Until the
 * switch, the getters and populateMatrix return the pre-move values, and the post-move values
 * afterwards. The postMove flag alone decides which set is returned.
 */
package com.google.android.apps.cultural.cardboard;

import android.graphics.RectF;

import com.google.android.apps.cultural.cardboard.CardboardPaintingRenderer.CameraZoomPosition;
import com.google.android.apps.lightcycle.math.Vector3;

/** Tracks the animation state of the overview grid. */
class OverviewGridManager {
  private final RectF totalBounds;
  private final float gridZ;
  private RectF overviewGridTotalBoundsPreMove;
  private RectF overviewGridTotalBoundsPostMove;
  private float overviewTileZPostMove;
  private float overviewTileZPreMove;

  private CameraZoomPosition pos;
  private CameraZoomPosition oldPos;
  private boolean postMove;
  private float gridAlpha = 1f;
  private float alphaStep = 0f;
  private int alphaDirection = 0;
  private boolean drawOverviewGrid;
  private int preMoveDelayFrames;
  private int postMoveDelayFrames;
  private int holdStateFrames;
  private boolean transitionComplete;
  /** Fixed offset to the camera position before the move. */
  private MatrixBasedAnimation preMoveAnimation = new MatrixBasedAnimation.IdentityAnimation();

  /** Fixed offset to the camera position after the move. */
  private MatrixBasedAnimation postMoveAnimation = new MatrixBasedAnimation.IdentityAnimation();

  public OverviewGridManager(RectF totalBounds, float gridZ) {
    this.totalBounds = totalBounds;
    this.gridZ = gridZ;
    drawOverviewGrid = false;

    // pos and oldPos begin as the same position, at the grid's depth.
    pos = new CameraZoomPosition(0f, 0f, gridZ, 0f, 0f, 0f, 0f);
    oldPos = pos;
  }

  public void populateMatrix(float[] matrix) {
    if (postMove) {
      postMoveAnimation.populateMatrix(matrix);
    } else {
      preMoveAnimation.populateMatrix(matrix);
    }
  }

  public RectF getOverviewGridBounds() {
    // Both bounds are null until prepareMoveTo has been called.
    return postMove ? overviewGridTotalBoundsPostMove : overviewGridTotalBoundsPreMove;
  }

  public float getOverviewZ() {
    return postMove ? overviewTileZPostMove : overviewTileZPreMove;
  }

  public CameraZoomPosition getCameraZoomPosition() {
    return postMove ? pos : oldPos;
  }

  public void prepareMoveTo(CameraZoomPosition nextPos, boolean fade) {
    pos = nextPos;
    Vector3 startPos = new Vector3(oldPos.cameraX, oldPos.cameraY, oldPos.cameraZ);
    Vector3 endPos = new Vector3(pos.cameraX, pos.cameraY, pos.cameraZ);
    float x = -oldPos.cameraX;
    float y = oldPos.cameraY;
    preMoveAnimation = new MatrixBasedAnimation.FixedOffsetAnimation(startPos);
    postMoveAnimation = new MatrixBasedAnimation.FixedOffsetAnimation(endPos);

    // The grid sits at the negated camera x and the camera y, and its size is the total bounds
    // scaled by 4/3. Width 3 gives a grid width of 4. The depth is gridZ minus the camera z minus
    // 0.5, so camera z 2 with gridZ 5 gives 2.5.
    overviewGridTotalBoundsPreMove = new RectF(
        x,
        y,
        x + (totalBounds.width() / 0.75f),
        y + (totalBounds.height() / 0.75f));

    overviewTileZPreMove = -oldPos.cameraZ + gridZ - 0.5f;

    x = -pos.cameraX;
    y = pos.cameraY;

    overviewGridTotalBoundsPostMove = new RectF(
        x,
        y,
        x + (totalBounds.width() / 0.75f),
        y + (totalBounds.height() / 0.75f));
    overviewTileZPostMove = -pos.cameraZ + gridZ - 0.5f;

    // Without fade, the flag is already true, and startMove completes the move at once without
    // showing the grid.
    postMove = !fade;
    preMoveDelayFrames = 30;
    postMoveDelayFrames = fade ? 20 : 10;
    holdStateFrames = 150;
    gridAlpha = 1f; // Show the overview grid.
    transitionComplete = false;
  }

  public void startMove() {
    if (!postMove) {
      drawOverviewGrid = true;
    } else {
      oldPos = pos;
      completedMove();
    }
    gridAlpha = 1;
    // The step is about 0.033, so alpha falls from 1 to roughly 0 over the 30 pre-move frames.
    alphaStep = 0.05f * 20f / 30f;
    alphaDirection = -1;
  }

  public void onFinishFrame() {
    // Alpha keeps changing even when the grid is hidden, but getGridAlpha then reports 1.
    gridAlpha += alphaDirection * alphaStep;

    if (drawOverviewGrid) {
      // The post-decrement fires on the 31st frame, when postMove flips and alpha is frozen.
      if (preMoveDelayFrames-- == 0) {
        // Animation done, swap matrices so we now draw with the second matrix.
        finishingMove();
      }

      // On the 151st frame the alpha starts rising by 0.05 per frame. After 20 more frames with
      // fade, it is back near 1 and completedMove resets it to exactly 1.
      if (holdStateFrames-- <= 0) {
        alphaDirection = 1;
        if (preMoveDelayFrames <= 0 && postMoveDelayFrames-- == 0) {
          // Post-move delay expired; the transition is complete.
          completedMove();
        }
      }
    }
  }

  private void finishingMove() {
    postMove = true;
    oldPos = pos;
    alphaDirection = 0; // Do not update the alpha until the move completes.
    alphaStep = 0.05f;
  }

  private void completedMove() {
    drawOverviewGrid = false;
    alphaDirection = 0;
    gridAlpha = 1;
    transitionComplete = true;
  }

  boolean isDisplayed() {
    return drawOverviewGrid;
  }

  public float getGridAlpha() {
    return isDisplayed() ? gridAlpha : 1f;
  }

  public boolean isTransitionComplete() {
    return transitionComplete;
  }
}
