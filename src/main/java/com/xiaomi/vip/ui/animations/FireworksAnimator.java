/*
 * Shows a bitmap decoded from an app asset in an ImageView and plays a two-phase animation on it.
 * In the rise phase the view fades in and grows from half size to SCALE_MAX. In the fall phase it
 * drops and fades out while keeping that scale. initialize must be called before startAnimation,
 * because the context, the view and both durations come from it. The decoded bitmap is kept behind
 * a soft reference, so later runs reuse it until the garbage collector clears it. The caller's
 * listener is attached only to the fall phase, so it hears the end of the whole sequence.
 */
package com.xiaomi.vip.ui.animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.xiaomi.vip.utils.BitmapUtils;
import com.xiaomi.vip.utils.MvLog;

import java.lang.ref.SoftReference;
import java.util.concurrent.TimeUnit;

public class FireworksAnimator {

  private Context context;
  private ImageView promoteView;

  /**
   * Both phases default to one second; initialize overwrites both values.
   */
  private long phase1Duration = TimeUnit.SECONDS.toMillis(1);
  private long phase2Duration = TimeUnit.SECONDS.toMillis(1);

  // fade up and scale
  public static final float DEST_Y_VALUE_WHEN_RISE = 0F;
  /**
   * This is the end scale of the rise phase and both the start and end scale of the fall phase, so
   * the view keeps its grown size while it falls.
   */
  public static final float SCALE_MAX = 1.5F;
  public static final float SCALE_PIVOT_Y_RISE = 0.5F;

  // fall
  public static final float FALL_OFFSET = 1.2F;
  public static final float SCALE_PIVOT_Y_FALL = 0.5F;

  public static final String IMAGE_PATH = "fireworks.png";
  /**
   * Null until the first successful decode; the garbage collector may clear it under memory
   * pressure, and then startAnimation decodes again.
   */
  private SoftReference<Bitmap> bmpCache;

  public void initialize(Context context, ImageView promoteView, long upDurationMillis, long downDurationMillis) {
    this.context = context;
    this.promoteView = promoteView;
    this.phase1Duration = upDurationMillis;
    this.phase2Duration = downDurationMillis;
  }

  public void hide() {
    promoteView.setVisibility(View.GONE);
  }

  /**
   * If decoding fails, the method returns before any animation starts, so the listener is never
   * called and the view stays VISIBLE.
   */
  public void startAnimation(Animation.AnimationListener listener) {
    promoteView.setVisibility(View.VISIBLE);

    final ImageView animatedView = promoteView;

    Bitmap bmp = null;
    if (bmpCache != null) {
      // get() returns null once the soft reference has been cleared, which sends control into the
      // decode branch below.
      bmp = bmpCache.get();
    }

    if (bmp == null) {
      // no cache, decode image
      bmp = BitmapUtils.decodeAsset(context, IMAGE_PATH, promoteView.getWidth(), promoteView.getHeight());
      if (bmp == null) {
        MvLog.debug(this, "failed to decode asset %s", IMAGE_PATH);
        return;
      }
      // The cache is only refreshed after a non-null decode; a failed decode leaves the old
      // reference as it was.
      bmpCache = new SoftReference<Bitmap>(bmp);
    }

    MvLog.debug(this, "decoded bitmap size w %d h %d", bmp.getWidth(), bmp.getHeight());
    promoteView.setImageBitmap(bmp);
    promoteView.setVisibility(View.VISIBLE);

    start(animatedView, listener);
  }


  /**
   * The phase 2 set is built only when phase 1 ends, so it starts from the state phase 1 holds
   * through fill-after.
   */
  private void start(final View animatedView, final Animation.AnimationListener listener) {

    final AnimationSet set = createPhase1AnimationSet(animatedView.getWidth(), animatedView.getHeight());
    set.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        final AnimationSet phase2AnimationSet = createPhase2AnimationSet();
        // The caller's listener goes on phase 2 only; phase 1 uses the internal listener above,
        // which chains to phase 2.
        phase2AnimationSet.setAnimationListener(listener);
        animatedView.setAnimation(phase2AnimationSet);
        phase2AnimationSet.start();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animatedView.setAnimation(set);
    set.start();
  }

  /**
   * rise up phase
   *
   * @param w containerWidth
   * @param h containerHeight
   * @return animation set
   */
  private AnimationSet createPhase1AnimationSet(int w, int h) {

    final Animation translateAnimation = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, DEST_Y_VALUE_WHEN_RISE);

    final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);

    // add scale animation
    final ScaleAnimation scaleAnimation = new ScaleAnimation(
        0.5f, SCALE_MAX,
        0.5f, SCALE_MAX,
        Animation.RELATIVE_TO_SELF, SCALE_PIVOT_Y_RISE,
        Animation.RELATIVE_TO_SELF, SCALE_PIVOT_Y_RISE);

    // Passing true shares the set's interpolator, so the DecelerateInterpolator set below drives
    // all three children.
    AnimationSet set = new AnimationSet(true);
    // The container width and height are passed as both the view size and the parent size, so the
    // RELATIVE_TO_SELF values resolve to pixels before start() runs.
    set.initialize(w, h, w, h);
    // The set's duration is applied to each child, so translate, alpha and scale all run for
    // phase1Duration.
    set.setDuration(phase1Duration);
    set.setInterpolator(new DecelerateInterpolator());
    set.addAnimation(translateAnimation);
    set.addAnimation(alphaAnimation);
    set.addAnimation(scaleAnimation);
    set.willChangeBounds();

    // Fill before shows the start state (transparent, half scale) before the first frame. Fill
    // after holds the end state (opaque, 1.5x) until phase 2 replaces it.
    set.setFillEnabled(true);
    set.setFillBefore(true);
    set.setFillAfter(true);
    return set;
  }

  /**
   * fall down phase
   *
   * @return animation set
   */
  private AnimationSet createPhase2AnimationSet() {
    // fall down
    final TranslateAnimation translateAnimation = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, FALL_OFFSET);

    // fall fadeout
    final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);

    // The fall moves down by FALL_OFFSET times the view's own height: a 200 px view drops 240 px
    // while alpha goes from 1 to 0.
    final AnimationSet set = new AnimationSet(true);
    set.addAnimation(translateAnimation);
    set.addAnimation(alphaAnimation);
    // The set's duration is pushed to its children when the set is initialized, so the scale added
    // after this call also runs for phase2Duration.
    set.setDuration(phase2Duration);

    // Start and end scale are both SCALE_MAX, which holds the size phase 1 reached; without it the
    // view would snap back to 1x when this set replaces phase 1.
    final ScaleAnimation scaleAnimation = new ScaleAnimation(
        SCALE_MAX, SCALE_MAX,
        SCALE_MAX, SCALE_MAX,
        Animation.RELATIVE_TO_SELF, SCALE_PIVOT_Y_FALL,
        Animation.RELATIVE_TO_SELF, SCALE_PIVOT_Y_FALL);
    set.addAnimation(scaleAnimation);

    // Only fill-before is enabled, so after the fall the view returns to its untransformed state
    // unless the listener hides it.
    set.setFillEnabled(true);
    set.setFillBefore(true);
    set.setInterpolator(new AccelerateInterpolator());
    return set;
  }
}
