/*
 * Throttles pull-to-refresh by the time elapsed since the last recorded refresh, and tracks
 * whether a refresh is waiting to be completed.
 */
package com.xiaomi.vip.model;

import android.os.SystemClock;

import com.xiaomi.vip.utils.UIConstants;

public class PtrInfo {
    private long mLastRefreshMillis = 0;
    private int mInterval;

    public PtrInfo() {
        mInterval = UIConstants.PULL_TO_REFRESH_INTERVAL;
    }
    
    public PtrInfo(int interval) {
    	mInterval = interval;
    }

    /**
     * Returns true once more than the interval in milliseconds has passed. With an interval of
     * 3000 and the last refresh at 10000, a check at 13001 passes.
     */
    public boolean canPullToRefresh() {
        long now = time();
        return now - mLastRefreshMillis > mInterval;
    }

    public void updatePullToRefreshTime() {
        mLastRefreshMillis = time();
    }

    /**
     * Uses the uptime-based clock, which wall-clock changes do not affect.
     */
    long time() {
        return SystemClock.elapsedRealtime();
    }

    private boolean mIsWaiting;

    public void clear() {
        mIsWaiting = false;
    }

    public boolean shouldNotifyRefreshComplete() {
        return mIsWaiting;
    }

    public void setWaiting() {
        mIsWaiting = true;
    }

    public boolean isWaiting() {
        return mIsWaiting;
    }
}
