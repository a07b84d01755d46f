/*
 * Flips an ImageView in two quarter turns about its center with Rotate3dAnimation, swapping the
 * bitmap at the edge-on midpoint. The first quarter shows the experience badge. At 90 degrees the
 * view switches to the upgraded badge and turns on to 180. The stop and reverse fields are shared
 * with NextRotationListener: the end of the first half starts the second, and the end of the
 * second reports onEnd. initialize must be called before start.
 */
package com.xiaomi.vip.ui.animations;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewAnimationHandler;

public class RotateAnimationController {
  private int durationMillis = 1000;
  private boolean reverse = true;
  private boolean stop = false;
  private ImageView imageview;

  private OnRotateAnimationListener onRotateAnimationListener;

  /**
   * Default experience used only if initialize is never called.
   */
  private int experience = 5;
  private float mOffsetY;

  public void initialize(ImageView imageview, int experience, int durationMillis, float offsetY) {

    this.imageview = imageview;
    this.experience = experience;
    this.durationMillis = durationMillis;
    this.mOffsetY = offsetY;
    setImage1();
  }

  public void setOnRotateAnimationListener(OnRotateAnimationListener onRotateAnimationListener) {
    this.onRotateAnimationListener = onRotateAnimationListener;
  }

  private void setImage1() {
    ImageBitmapSetter.setExperienceBitmap(imageview, experience);
  }

  private void setImage2() {
    ImageBitmapSetter.setUpgradedBitmap(imageview);
  }

  private void applyRotation(float start, float end, boolean reverse) {
    final float centerX = imageview.getWidth() / 2.0f;
    final float centerY = imageview.getHeight() / 2.0f;
    final float depthZ = 180;

    Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, depthZ, reverse);

    AnimationSet set = new AnimationSet(true);
    set.setFillEnabled(true);
    set.setFillBefore(true);
    set.setFillAfter(true);
    set.setDuration(durationMillis);
    set.addAnimation(rotation);

    // The translation has the same start and end, so it holds a constant offset of mOffsetY view
    // heights; it is skipped when the offset is near zero.
    if (!UiUtils.isNear(mOffsetY, 0F)) {
      final Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
          Animation.RELATIVE_TO_SELF, mOffsetY, Animation.RELATIVE_TO_SELF, mOffsetY);
      set.addAnimation(translateAnimation);
    }

    set.setAnimationListener(new NextRotationListener());
    imageview.startAnimation(set);
  }

  /**
   * Resets stop, reverse and the bitmap so start can be called again after an earlier run.
   */
  public void start() {
    stop = false;
    reverse = true;
    setImage1();
    applyRotation(0, 90, reverse);
  }

  private final class NextRotationListener extends ViewAnimationHandler {
    @Override
    public void onAnimationEnd(Animation animation) {
      // On the second half's end stop is already true, so the listener gets onEnd and no further
      // rotation is started.
      if (stop) {
        if (onRotateAnimationListener != null) {
          onRotateAnimationListener.onEnd();
        }
        return;
      }
      if (onRotateAnimationListener != null) {
        onRotateAnimationListener.onHalfRotated();
      }
      // reverse is true for the first half and false for the second.
      reverse = !reverse;
      setImage2();
      // stop is set before the second rotation starts, so that rotation's end takes the finishing
      // branch above.
      stop = true;
      applyRotation(90, 180, reverse);
    }
  }

  public static interface OnRotateAnimationListener {

    void onHalfRotated();

    void onEnd();
  }
}
