/*
 * Empty start and repeat callbacks, so subclasses implement only onAnimationEnd.
 */
package com.xiaomi.vip.utils;

import android.view.animation.Animation;

/**
 * 作为一个Handler,用于监听View动作
 *
 */
public abstract class ViewAnimationHandler implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
