/*
 * Throttles repeated clicks by comparing the monotonic elapsed-realtime clock against the time of
 * the last accepted click.
 */
package com.xiaomi.vip.utils;

import android.os.SystemClock;

public class ClickFrequencyChecker {

    private final long mDuration;
    private long mLastClickTime;

    public ClickFrequencyChecker(long duration) {
        mDuration = duration;
    }

    public boolean isTooFrequent() {
        // Only an accepted click moves mLastClickTime, so a rejected click does not extend the
        // wait. For example, with a duration of 500, clicks at 1000, 1300 and 1600 are accepted,
        // rejected and accepted.
        boolean tooFq = time() - mLastClickTime < mDuration;
        if (!tooFq) {
            mLastClickTime = time();
        }
        return tooFq;
    }

    private long time() {
        return SystemClock.elapsedRealtime();
    }
}
