/*
 * Runs a level-up sequence over two ImageViews. The lower view jumps up half its height, the jump
 * is committed to its margins, and it flips from the experience badge to the upgraded badge.
 * Shortly after the flip starts, the upper view plays fireworks. When the fireworks end, the upper
 * view is hidden, the lower view flies away fading, its margin is restored, and the listener is
 * notified. initialize must be called before start. The static translate helpers also serve
 * FlyawayAnimationController for margin shifts.
 */
package com.xiaomi.vip.ui.animations;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ViewAnimationHandler;

public class LevelUpgradeAnimationController {

  /** duration for jump up */
  public static final int JUMP_DURATION_MILLIS = 1000;
  /** half of the view */
  private static final float JUMP_Y_OFFSET = -0.5F;

  /** delay before the fireworks start */
  private static final int DURATION_BEGIN_FIREWORKS = 350;
  /** duration for fireworks float up / down */
  private static final int DURATION_FIREWORKS_UP = 800;
  private static final int DURATION_FIREWORKS_DOWN = 1000;
  /** duration for fly away */
  private static final int DURATION_FLY_AWAY_MILLIS = 2000;
  /** duration for button's rotation */
  private static final int ROTATE_MILLIS = 500;

  private ImageView belowImageView;
  private OnLevelUpgradeAnimationListener onLevelUpgradeAnimationListener;
  private FireworksAnimator fireworksAnimator;
  private RotateAnimationController controller;

  /**
   * Creating the rotate controller sets the experience bitmap on the lower view right away. An
   * offsetY of 0 keeps the rotation free of any extra translation.
   */
  public void initialize(Context context, ImageView belowImageView, ImageView aboveImageView, int exp) {

    this.belowImageView = belowImageView;
    controller = new RotateAnimationController();
    controller.initialize(belowImageView, exp, ROTATE_MILLIS, 0F);

    fireworksAnimator = new FireworksAnimator();
    fireworksAnimator.initialize(context, aboveImageView, DURATION_FIREWORKS_UP, DURATION_FIREWORKS_DOWN);
  }

  public static interface OnLevelUpgradeAnimationListener {
    void onEnd();
  }

  public void setOnLevelUpgradeAnimationListener(OnLevelUpgradeAnimationListener onLevelUpgradeAnimationListener) {
    this.onLevelUpgradeAnimationListener = onLevelUpgradeAnimationListener;
  }

  public void start() {
    startJumpUpAnimation();
  }

  private void startJumpUpAnimation() {

    final Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
        Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, JUMP_Y_OFFSET);

    anim.setDuration(JUMP_DURATION_MILLIS);
    anim.setFillEnabled(true);
    // Fill-after holds the raised position until translate() moves it into the layout margins.
    anim.setFillAfter(true);
    anim.setInterpolator(new EaseoutBackInterpolator());
    anim.setAnimationListener(new ViewAnimationHandler() {
      @Override
      public void onAnimationEnd(Animation animation) {

        // The jump is committed to the margins before the rotation starts, because the rotation's
        // animation replaces the held jump transform.
        translate();
        startRotate();
      }
    });

    belowImageView.setAnimation(anim);
    anim.start();
  }

  /**
   * move up by the jump offset.
   */
  private void translate() {
    final ImageView imageView = belowImageView;
    // For a 200 px tall view, movedY is -100, which adds 100 to bottomMargin.
    int movedY = (int) (imageView.getHeight() * JUMP_Y_OFFSET);
    translateY(imageView, movedY);
  }

  private void restorePosition() {
    final ImageView imageView = belowImageView;
    // Negates the same product using the view's current height, so it undoes translate() only
    // while the height is unchanged.
    int movedY = -(int) (imageView.getHeight() * JUMP_Y_OFFSET);
    translateY(imageView, movedY);
  }

  public static void translateY(ImageView imageView, int movedY) {
    translate(imageView, 0, movedY);
  }

  /**
   * Subtracts the offsets from the bottom and right margins, so a negative movedY enlarges
   * bottomMargin. Only MarginLayoutParams are changed; other types are left alone, and a zero
   * offset returns before setLayoutParams requests a layout.
   */
  public static void translate(ImageView imageView, int movedX, int movedY) {
    final ViewGroup.LayoutParams l = imageView.getLayoutParams();
    MvLog.debug(LevelUpgradeAnimationController.class, "move offset(x %s, y %s)", movedX, movedY);
    if (movedX == 0 && movedY == 0) {
      return;
    }

    if (l != null && l instanceof ViewGroup.MarginLayoutParams) {
      final ViewGroup.MarginLayoutParams relativeLayoutParams = (ViewGroup.MarginLayoutParams) l;
      relativeLayoutParams.bottomMargin -= movedY;
      relativeLayoutParams.rightMargin -= movedX;
      imageView.setLayoutParams(l);
    }
  }

  private void startRotate() {
    controller.start();
    // The Handler is bound to the looper of the thread that runs the jump's end callback, so the
    // delayed fireworks start on that same thread.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        MvLog.debug(this, "start level up animation");
        startFireworksAnimation();
      }
    }, DURATION_BEGIN_FIREWORKS);
  }

  private void flyAwayAnimation() {

    // Uses the simple fly-away, which has no second rise and no sideways drift. Its end restores
    // the jump's margin before notifying the listener.
    FlyawayAnimationController.startSimpleAnimation(belowImageView, DURATION_FLY_AWAY_MILLIS,
        new FlyawayAnimationController.OnFlyawayAnimationListener() {
          @Override
          public void onEnd() {
            restorePosition();
            notifyEnd();
          }
        });
  }

  private void notifyEnd() {
    if (onLevelUpgradeAnimationListener != null) {
      onLevelUpgradeAnimationListener.onEnd();
    }
  }

  private void startFireworksAnimation() {
    MvLog.debug(this, "started fireworks animation");
    fireworksAnimator.startAnimation(new ViewAnimationHandler() {

      @Override
      public void onAnimationEnd(Animation animation) {

        // The fireworks view is hidden before the fly-away starts, so only the lower view stays on
        // screen.
        fireworksAnimator.hide();
        MvLog.debug(this, "fireworks animation ends");
        flyAwayAnimation();
      }
    });
  }
}
