/*
 * Animates a progress value toward a target by posting a runnable on the UI thread, which calls
 * the abstract onUpdateProgressUI about 24 times per animation duration and finally jumps to the
 * exact target. Once a run reaches its target it records the max and value, and a later animation
 * with the same max starts from that value instead of 0. Every step first checks that the activity
 * still exists and stops silently if it does not.
 */
package com.xiaomi.vip.utils;

import com.xiaomi.vip.ui.BaseActivity;

import java.util.concurrent.TimeUnit;

public abstract class ProgressAnimationHelper {

	private static final int LAST_MILLIS = (int) TimeUnit.SECONDS.toMillis(1);

	private final BaseActivity mActivity;

	public static final int SUGGESTED_MAX_PROGRESS = 1000;

	/**
	 * Non-null only while an animation is scheduled; show and the runnable use it to cancel or
	 * detect a running animation.
	 */
	private Runnable mProgressUpdateTask = null;

	/**
	 * mCurrentValue and mMax hold the last values passed to onFinished, used as the next start
	 * point and for sameArg.
	 */
	private long mCurrentValue;

	private long mMax;

	private int mAnimationDurationMillis;

	public ProgressAnimationHelper(BaseActivity activity) {
		this(activity, LAST_MILLIS);
	}

	public ProgressAnimationHelper(BaseActivity activity, int animationDurationMillis) {
		mActivity = activity;
		mAnimationDurationMillis = animationDurationMillis;
	}

	public abstract void onUpdateProgressUI(long max, long current);

	public void show(long max, long currentValue) {
		show(max, currentValue, true);
	}

	public void show(long max, long currentValue, boolean invokeAnimation) {
		show(max, currentValue, invokeAnimation, false);
	}

	public void show(final long max, long currentValue, boolean invokeAnimation, final boolean abortIfAnimating) {
		if (notReady()) {
			return;
		}

		if (max <= 0) {
			MvLog.error(this, "max %s, current %s", max, currentValue);
			MvLog.printThreadStacks("progress max is non-positive");
			return;
		}

		if (invokeAnimation && !MiuiLiteUtil.isLiteMode()) {

			if (mProgressUpdateTask != null) {
				// With abortIfAnimating the running animation is kept and the new target is
				// dropped; otherwise the old one is cancelled.
				if (abortIfAnimating) {
					MvLog.info(this, "abort ordered animation for old animation is running");
					return;// just return
				}
				MvLog.info(this, "remove old running animation");
				RunnableHelper.removeFromUIThread(mProgressUpdateTask);
				mProgressUpdateTask = null;
			}

			if (currentValue < 0) {
				MvLog.error(this, "Wrong current value %s", currentValue);
				return;
			}

			MvLog.debug(this, "start animation %s %s", currentValue, max);

			final long cur = currentValue;

			float last = mAnimationDurationMillis;
			final int interval = mAnimationDurationMillis / 24;
			// With the default 1000 ms the interval is 41 ms, and a target of 1000 gives a step of
			// round(1000 / (1000 / 41)) = 41. A target of 10 gives a step of 1, and a duration
			// under 24 ms gives an interval of 0 and a step of 1.
			int stepValue = Math.round(interval == 0 ? 1 : Math.max(1, cur / (last / interval)));

			final int stepF = stepValue;
			mProgressUpdateTask = new Runnable() {

				// Evaluated when the runnable is created, so it reads the values recorded by the
				// last finished update.
				private long mCur = mMax == max ? mCurrentValue : 0;

				@Override
				public void run() {
					if (notReady()) {
						mProgressUpdateTask = null;
						return;
					}

					updateProgressUI(max, mCur);
					mCur += stepF;

					// Ends once the gap to the target drops below one step, then draws the exact
					// target. From 0 to 1000 in steps of 41 this happens after 943 is drawn. When
					// starting above the target, as from 800 down to 200, the gap is negative at
					// once, so 800 is drawn and then 200.
					if (cur - mCur < stepF || mProgressUpdateTask == null) {
						updateProgressUI(max, cur);

						onFinished(max, cur);

						mProgressUpdateTask = null;
					} else {
						RunnableHelper.runInUIThread(mProgressUpdateTask, interval);
					}
				}
			};

			RunnableHelper.runInUIThread(mProgressUpdateTask, interval);
		} else {
			// Compares against the last finished values, so an animation already heading to this
			// target is left running.
			if (sameArg(max, currentValue)) {
				MvLog.debug(this, "let old animation keep running if there is");
			} else {
				if (mProgressUpdateTask != null) {
					RunnableHelper.removeFromUIThread(mProgressUpdateTask);
					mProgressUpdateTask = null;
				}

				updateProgressUI(max, currentValue);
				onFinished(max, currentValue);
			}
		}
	}

	private boolean sameArg(long max, long currentValue) {
		if ((mMax == max) && (mCurrentValue == currentValue)) {
			return true;
		} else {
			return false;
		}
	}

	public void onDone() {

	}

	private void onFinished(long max, long current) {
		mMax = max;
		mCurrentValue = current;
		onDone();
	}

	private boolean notReady() {
		if (mActivity == null || mActivity.isActivityDestroyed()) {
			return true;
		}
		return false;
	}

	/**
	 * Scales current into the range 0..newMax with integer division: max 200, current 50, newMax
	 * 100 gives 25; max 0 gives 0.
	 */
	public static int getPercent(long max, long current, int newMax) {
		return max == 0 ? 0 : (int) (newMax * current / max);
	}

	private void updateProgressUI(long max, long cur) {
		if (!notReady()) {
			onUpdateProgressUI(max, cur);
		}
	}
}
