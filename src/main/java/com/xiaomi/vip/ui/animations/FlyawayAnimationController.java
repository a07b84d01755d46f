/*
 * Moves an ImageView up and out of sight with view animations, optionally drifting sideways, and
 * reports completion through OnFlyawayAnimationListener. startAnimation runs two phases. First
 * comes a short rise by half the view's height with an overshooting ease. It then commits that
 * rise into the layout margins and runs the fading fly-away phase, and finally undoes the margin
 * shift. startSimpleAnimation runs only the fading phase. startAnimationPhase builds the animation
 * set for every phase and forwards its end to the handler it is given.
 */
package com.xiaomi.vip.ui.animations;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewAnimationHandler;

public class FlyawayAnimationController {

  /** fly to left top corner */
  public static final int X_OFFSET_LEFT = 1;
  /**
   * These values multiply PHASE2_OFFSET_X. LEFT (1) gives -0.5 of the view width, which is
   * leftward; RIGHT (-1) gives +0.5; NO (0) gives no sideways drift.
   */
  public static final int X_OFFSET_RIGHT = -1;
  public static final int X_OFFSET_NO = 0;

  /**
   * Offsets are fractions of the view's own size, and a negative Y moves upward.
   */
  private static final float PHASE1_OFFSET = -0.5F;
  /**
   * Fraction of the total duration given to phase 1.
   */
  private static final float PHASE1_DURATION = 0.25F;
  private static final float PHASE2_OFFSET = -1.2F;
  private static final float PHASE2_OFFSET_X = -0.5F;

  /**
   * Runs only the fading phase, with no sideways drift and no change to the layout margins.
   */
  public static void startSimpleAnimation(ImageView imageView,
                                          long flyAwayDurationMillis,
                                          OnFlyawayAnimationListener listener) {
    startPhase2Animation(imageView, flyAwayDurationMillis, listener, X_OFFSET_NO);
  }

  public static void startAnimation(final ImageView imageView,
                                    final long flyAwayDurationMillis,
                                    final OnFlyawayAnimationListener listener,
                                    final int xOffsetDirection) {

    // For 2000 ms, phase 1 gets 500 ms and phase 2 gets 1500 ms. Phase 2 takes the remainder by
    // subtraction, so the two always sum to the input even after the cast truncates.
    final long phase1Duration = (long) (flyAwayDurationMillis * PHASE1_DURATION);
    final long phase2Duration = flyAwayDurationMillis - phase1Duration;

    startAnimationPhase(imageView, phase1Duration, false, 0.0F, PHASE1_OFFSET,
        new EaseoutBackInterpolator(), new ViewAnimationHandler() {
          @Override
          public void onAnimationEnd(Animation animation) {
            // For a 200 px tall view, movedY is -100, and translate adds 100 to bottomMargin. The
            // commit is needed because phase 2's translation starts again from zero offset, so the
            // raised position must already be in the layout.
            final int movedY = (int) (imageView.getHeight() * PHASE1_OFFSET);
            LevelUpgradeAnimationController.translate(imageView, 0, movedY);
            startPhase2Animation(imageView, phase2Duration, new OnFlyawayAnimationListener() {
              @Override
              public void onEnd() {
                // Applies the opposite margin shift after phase 2, so the layout returns to where
                // it was before phase 1.
                LevelUpgradeAnimationController.translateY(imageView, -movedY);
                if (listener != null) {
                  listener.onEnd();
                }
              }
            }, xOffsetDirection);
          }
        });
  }

  private static void startPhase2Animation(final ImageView imageView,
                                           long duration,
                                           final OnFlyawayAnimationListener listener,
                                           final int xOffFactor) {

    // Phase 2 rises by 1.2 view heights, fades out, and drifts sideways by PHASE2_OFFSET_X times
    // the direction factor.
    startAnimationPhase(imageView, duration, true, PHASE2_OFFSET_X * xOffFactor, PHASE2_OFFSET,
        new CubicEaseInOutInterpolator(),
        new ViewAnimationHandler() {

          @Override
          public void onAnimationEnd(Animation animation) {
            if (listener != null) {
              listener.onEnd();
            }
          }
        });
  }

  /**
   * The listener is called without a null check, so every caller must pass a non-null handler;
   * both callers in this class do.
   */
  private static void startAnimationPhase(final ImageView imageView,
                                          long duration,
                                          final boolean fading,
                                          float xOffset,
                                          float yOffset,
                                          Interpolator interpolator,
                                          final Animation.AnimationListener listener) {
    final Animation translateAnimation =
        new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, xOffset,
            Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, yOffset);

    final AnimationSet animationSet = new AnimationSet(true);
    animationSet.addAnimation(translateAnimation);

    final float startAlpha = 1.0f;
    final float endAlpha = fading ? 0.0f : startAlpha;

    // The alpha animation is added only when start and end alpha differ, which happens only for
    // fading phases.
    if (!UiUtils.isNear(startAlpha, endAlpha)) {
      final Animation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
      animationSet.addAnimation(alphaAnimation);
    }

    animationSet.setDuration(duration);
    animationSet.setFillEnabled(true);
    // Fill-after keeps the final offset and alpha on screen until the next animation or a layout
    // change takes over.
    animationSet.setFillAfter(true);
    animationSet.setInterpolator(interpolator);
    animationSet.setAnimationListener(new ViewAnimationHandler() {
      @Override
      public void onAnimationEnd(Animation animation) {
        listener.onAnimationEnd(animation);
      }
    });

    imageView.startAnimation(animationSet);
  }

  public interface OnFlyawayAnimationListener {
    void onEnd();
  }
}
