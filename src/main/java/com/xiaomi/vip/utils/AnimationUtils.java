/*
 * Two chained attention animations for a View. preshake, shake and postshake slide it horizontally
 * by 3 pixels each way, and boost, swing and shrink scale it about its center. Each step starts
 * the next one from onAnimationEnd. fillAfter holds each end state, so the next step begins where
 * the last one stopped. AnimRunnable replays one chain and reposts itself every 5 seconds.
 */
package com.xiaomi.vip.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

    private AnimationUtils() {}

    public static void preshake(final View view) {
        // TODO use relative units
        TranslateAnimation animation = new TranslateAnimation(0, 3, 0, 0);
        // Slides from rest to 3 px right in 50 ms, which is where shake begins.
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(50);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                shake(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        view.startAnimation(animation);
    }

    public static void shake(final View view) {
        // TODO use relative units
        TranslateAnimation animation = new TranslateAnimation(3, -3, 0, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(200);
        // Two repeats in REVERSE mode give 3 to -3, -3 to 3, then 3 to -3, taking 600 ms. The view
        // ends at -3 px, which is where postshake starts.
        animation.setRepeatCount(2);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                postshake(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        view.startAnimation(animation);
    }

    public static void postshake(final View view) {
        // TODO use relative units
        TranslateAnimation animation = new TranslateAnimation(-3, 0, 0, 0);
        // Returns from -3 px to rest in 100 ms, ending the shake chain.
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(100);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    public static void boost(final View view) {
        // Shrinks to 90% in 50 ms, pivoting on the view's center (half of its own width and
        // height).
        ScaleAnimation animation = new ScaleAnimation(1, 0.9f, 1, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(50);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                swing(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        view.startAnimation(animation);
    }

    public static void swing(final View view) {
        ScaleAnimation animation = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(200);
        // Runs 90% to 110% with two reversed repeats (up, down, up), so after 600 ms it ends at
        // 110%, where shrink picks up.
        animation.setRepeatCount(2);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                shrink(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        view.startAnimation(animation);
    }

    public static void shrink(final View view) {
        // Settles from 110% back to full size in 300 ms, ending the chain.
        ScaleAnimation animation = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(300);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Any type other than SWING runs the shake chain.
     */
    public static class AnimRunnable implements Runnable {
        public static final int SWING = 0;
        public static final int SHAKE = 1;
        public View view;
        public int type = SWING;

        public AnimRunnable(View v, int t) {
            view = v;
            type = t;
        }

        @Override
        public void run() {
            if (type == SWING) {
                AnimationUtils.boost(view);
            } else {
                AnimationUtils.preshake(view);
            }
            // Reposts itself every 5000 ms, which is longer than either chain (950 ms or 750 ms).
            // It keeps running until it is removed from the view's callbacks.
            view.postDelayed(this, 5000);
        }
    }
}
