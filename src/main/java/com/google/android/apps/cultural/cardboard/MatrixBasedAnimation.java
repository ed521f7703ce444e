/*
 * Defines step-counted animations that write a transform into a float matrix for the current step,
 * plus wrappers that sequence, hold, switch or observe other animations. A leaf animation starts
 * at step 0, moves one step per advance until it reaches steps, and maps step/steps through its
 * interpolator to pick a position between its endpoints. The wrappers pass -1 steps to the base
 * class and override advance, reset and isComplete to delegate to their children, so all of their
 * progress lives in the wrapped animations. A driver calls advance once per step, reads the
 * transform with populateMatrix, and can call reset to replay the animation.
 */
package com.google.android.apps.cultural.cardboard;

import android.opengl.Matrix;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.apps.lightcycle.math.Vector3;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Animation effects that work by updating a matrix.
 */
public abstract class MatrixBasedAnimation {
  /** Values will be interpolated during this many steps. */
  final int steps;

  /** Interpolator mapping the step progress to the animation position. */
  private final Interpolator interpolator;

  /** The current step. */
  int step;

  public MatrixBasedAnimation(Interpolator interpolator, int steps) {
    this.interpolator = interpolator;
    this.steps = steps;
    step = 0;
  }

  /**
   * The cap keeps step at steps once reached, so extra calls after completion keep showing the
   * final position, which is the interpolation of 1.0.
   */
  public void advance() {
    if (step < steps) {
      ++step;
    }
  }

  public void reset() {
    step = 0;
  }

  /**
   * With steps of -1 or 0 this is true from the start, because step begins at 0.
   */
  public boolean isComplete() {
    return step >= steps;
  }

  /**
   * Populates a matrix with the current values from the animation.
   */
  public abstract void populateMatrix(float[] matrix);

  /**
   * For positive steps the time runs from 0 to 1, e.g. step 3 of 10 passes 0.3 to the
   * interpolator.
   */
  float getPositionFromInterpolator() {
    float time = (float) step / (float) steps;
    return interpolator.getInterpolation(time);
  }

  public static abstract class NotifyingAnimation extends MatrixBasedAnimation {
    private final MatrixBasedAnimation wrappedAnimation;
    boolean firedStartEvent;
    boolean firedCompleteEvent;

    public NotifyingAnimation(MatrixBasedAnimation wrappedAnimation) {
      // The -1 step count leaves this object's own counter unused; progress is read from the
      // wrapped animation.
      super(new LinearInterpolator(), -1);
      this.wrappedAnimation = wrappedAnimation;
    }

    @Override
    public void advance() {
      // The start event fires on the first advance while the wrapped animation is still at step 0,
      // and the flag stops it from firing again until reset.
      if (wrappedAnimation.step == 0 && !firedStartEvent) {
        notifyAnimationStarted();
        firedStartEvent = true;
      }
      wrappedAnimation.advance();
      // Completion is checked after advancing, so the event fires on the same advance that
      // finishes the wrapped animation, and only once per run.
      if (isComplete() && !firedCompleteEvent) {
        notifyAnimationComplete();
        firedCompleteEvent = true;
      }
    }

    @Override
    public void reset() {
      wrappedAnimation.reset();
      firedStartEvent = false;
      firedCompleteEvent = false;
    }

    @Override
    public boolean isComplete() {
      return wrappedAnimation.isComplete();
    }

    @Override
    public void populateMatrix(float[] matrix) {
      wrappedAnimation.populateMatrix(matrix);
    }

    public abstract void notifyAnimationComplete();

    public abstract void notifyAnimationStarted();
  }

  public static class CompositeAnimation extends MatrixBasedAnimation {
    private final List<MatrixBasedAnimation> animations;
    private MatrixBasedAnimation currentAnimation;
    private Iterator<MatrixBasedAnimation> animIterator;

    public CompositeAnimation(List<MatrixBasedAnimation> animations) {
      super(new LinearInterpolator(), -1);
      Preconditions.checkArgument(animations != null && !animations.isEmpty(),
          "Can't have an empty list of animations");

      this.animations = animations;
      // Reset here sets up the iterator and current animation; the precondition guarantees that
      // the first next() call finds an element.
      reset();
    }

    @Override
    public void populateMatrix(float[] matrix) {
      currentAnimation.populateMatrix(matrix);
    }

    @Override
    public void advance() {
      currentAnimation.advance();
      // The switch happens on the same advance that completes the current child, so the next
      // populateMatrix already reads the following child at its step 0.
      if (currentAnimation.isComplete() && animIterator.hasNext()) {
        currentAnimation = animIterator.next();
      }
    }

    @Override
    public void reset() {
      for (MatrixBasedAnimation animation : animations) {
        animation.reset();
      }
      animIterator = animations.iterator();
      // Every child is reset, not only the current one, so a replay starts each child from step 0.
      currentAnimation = animIterator.next();
    }

    @Override
    public boolean isComplete() {
      // The sequence is complete only when the last child is complete.
      return currentAnimation.isComplete() && !animIterator.hasNext();
    }
  }

  public static class HoldingAnimation extends MatrixBasedAnimation {
    private final MatrixBasedAnimation targetAnimation;
    private final int holdSteps;
    private int holdStep;

    public HoldingAnimation(MatrixBasedAnimation targetAnimation, int holdSteps) {
      super(new LinearInterpolator(), -1);
      this.targetAnimation = targetAnimation;
      this.holdSteps = holdSteps;
      reset();
    }

    @Override
    public void advance() {
      // Hold counting starts only after the target completes, and populateMatrix keeps showing the
      // target's final frame meanwhile. For example, a 10-step target with holdSteps 5 completes
      // after 15 advances.
      if (!targetAnimation.isComplete()) {
        targetAnimation.advance();
      } else {
        ++holdStep;
      }
    }

    @Override
    public void reset() {
      targetAnimation.reset();
      holdStep = 0;
    }

    @Override
    public boolean isComplete() {
      return targetAnimation.isComplete() && holdStep >= holdSteps;
    }

    @Override
    public void populateMatrix(float[] matrix) {
      targetAnimation.populateMatrix(matrix);
    }
  }

  /**
   * An animation that can be activated (pick animation), in which case it represents the provided
   * pick animations, or deactivated (idle animation), in which case it reflects an idle animation.
   */
  public static class SwitchableAnimation extends MatrixBasedAnimation {
    private final MatrixBasedAnimation idleAnimation;
    public MatrixBasedAnimation activatedAnimation;
    private boolean active;

    public SwitchableAnimation(MatrixBasedAnimation idleAnimation,
        MatrixBasedAnimation activatedAnimation) {
      super(new LinearInterpolator(), -1);
      this.idleAnimation = idleAnimation;
      this.activatedAnimation = activatedAnimation;
    }

    @Override
    public void populateMatrix(float[] matrix) {
      if (active) {
        activatedAnimation.populateMatrix(matrix);
      } else {
        idleAnimation.populateMatrix(matrix);
      }
    }

    /**
     * @return true if this animation is active, i.e. it's being picked.
     */
    public boolean isActive() {
      return active;
    }

    /**
     * @param active sets whether this animation is active, i.e. is currently being picked.
     */
    public void setActive(boolean active) {
      // Turning the animation on resets both children, so the activated animation plays from step
      // 0. The idle animation also goes back to step 0 for when it is shown again. Turning it off
      // resets nothing.
      this.active = active;
      if (this.active) {
        reset();
      }
    }

    @Override
    public void advance() {
      // Only the child being shown advances; the other stays frozen at its current step.
      if (active) {
        activatedAnimation.advance();
      } else {
        idleAnimation.advance();
      }
    }

    @Override
    public void reset() {
      idleAnimation.reset();
      activatedAnimation.reset();
    }

    @Override
    public boolean isComplete() {
      return active ? activatedAnimation.isComplete() : idleAnimation.isComplete();
    }
  }

  /**
   * A uniform scale from and to uniform scales.
   */
  public static class UniformScaleAnimation extends MatrixBasedAnimation {
    private final float from;
    private final float to;

    public UniformScaleAnimation(Interpolator interpolator, float from, float to, int steps) {
      super(interpolator, steps);
      this.from = from;
      this.to = to;
    }

    @Override
    public void populateMatrix(float[] matrix) {
      float lerp = getPositionFromInterpolator();
      // For example, from 1 to 2 at lerp 0.5 gives a scale of 1.5. scaleM multiplies into the
      // matrix's existing contents instead of resetting it first, unlike the other animations
      // here.
      float scale = (to - from) * lerp + from;
      Matrix.scaleM(matrix, 0, scale, scale, scale);
    }
  }

  /**
   * A translation animation to move from one position to another.
   */
  public static class TranslateAnimation extends MatrixBasedAnimation {
    private final Vector3 from;
    private final Vector3 translateOffset;

    public TranslateAnimation(Interpolator interpolator, Vector3 from, Vector3 to, int steps) {
      super(interpolator, steps);
      this.from = from;
      // The offset is computed once so each frame needs one multiply-add per axis. For example,
      // from (0,0,0) to (2,4,0) at lerp 0.25 gives a translation of (0.5,1,0).
      translateOffset = new Vector3(to.x - from.x, to.y - from.y, to.z - from.z);
    }

    @Override
    public void populateMatrix(float[] matrix) {
      float lerp = getPositionFromInterpolator();
      // Resetting to identity first makes the matrix hold only this translation, discarding
      // whatever the caller passed in.
      Matrix.setIdentityM(matrix, 0);
      Matrix.translateM(
          matrix,
          0,
          from.x + lerp * translateOffset.x,
          from.y + lerp * translateOffset.y,
          from.z + lerp * translateOffset.z);
    }
  }

  /**
   * A fixed translation animation lasting a single step.
   */
  public static class FixedOffsetAnimation extends MatrixBasedAnimation {
    private final Vector3 translateOffset;

    public FixedOffsetAnimation(Vector3 translateOffset) {
      // With one step it completes after a single advance, and populateMatrix ignores the step
      // entirely.
      super(new LinearInterpolator(), 1);
      this.translateOffset = translateOffset;
    }

    @Override
    public void populateMatrix(float[] matrix) {
      Matrix.setIdentityM(matrix, 0);
      Matrix.translateM(matrix, 0, translateOffset.x, translateOffset.y, translateOffset.z);
    }
  }

  /**
   * An identity animation; it is always complete and sets the matrix to identity.
   */
  public static class IdentityAnimation extends MatrixBasedAnimation {
    public IdentityAnimation() {
      super(new LinearInterpolator(), -1);
    }

    @Override
    public void populateMatrix(float[] matrix) {
      Matrix.setIdentityM(matrix, 0);
    }

    @Override
    public boolean isComplete() {
      return true;
    }
  }

  /**
   * A rotation animation from zero to the given rotation degrees.
   */
  public static class RotateAnimation extends MatrixBasedAnimation {
    private final float rotationDegrees;
    private final Vector3 rotationAxes;

    public RotateAnimation(
        Interpolator interpolator, float rotationDegrees, Vector3 rotationAxes, int steps) {
      super(interpolator, steps);
      this.rotationDegrees = rotationDegrees;
      this.rotationAxes = rotationAxes;
    }

    @Override
    public void populateMatrix(float[] matrix) {
      Float lerp = getPositionFromInterpolator();
      // setRotateM overwrites the whole matrix; the angle grows from 0 to rotationDegrees, e.g. 90
      // degrees at lerp 0.5 gives 45.
      Matrix.setRotateM(
          matrix,
          0,
          lerp * rotationDegrees,
          rotationAxes.x,
          rotationAxes.y,
          rotationAxes.z
      );
    }
  }


  // Factory methods.

  public static MatrixBasedAnimation createCrossfadeAnimation(MatrixBasedAnimation prev, MatrixBasedAnimation darkAnimation, MatrixBasedAnimation next, int durationPerCrossfadeAnimationSteps, int fadeOutAnimationSteps) {
    // The three phases run in order: prev, then darkAnimation, then next. Each phase plays its own
    // steps and then holds its last frame for the given count, so the whole run takes the sum of
    // every child's steps and hold steps in advances.
    List<MatrixBasedAnimation> animations = new ArrayList<>();
    animations.add(new HoldingAnimation(prev, durationPerCrossfadeAnimationSteps));
    animations.add(new HoldingAnimation(darkAnimation, fadeOutAnimationSteps));
    animations.add(new HoldingAnimation(next, durationPerCrossfadeAnimationSteps));
    return new CompositeAnimation(animations);
  }
}
