package com.xiaomi.vip.utils;

import android.app.Activity;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.service.WebActDelegate;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;

public class BackgroundChecker {

    private static final Object TAG = "BackgroundChecker";
    // delay before the app state is checked a second time
    public static final int ACTIVITY_START_INTERVAL_MAX_MILLIS = 500;

    /**
     * Samples the state now and again after the delay on the UI thread. Matching samples give
     * BACKGROUND or FOREGROUND; differing ones give CHANGING.
     */
    public static void checkBackground(final OnCheckAppBackgroundListener listener) {
        final boolean checkResultBefore = isPossibleBackground();
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                boolean checkResultAfter = isPossibleBackground();
                if (checkResultBefore == checkResultAfter) {
                    OnCheckAppBackgroundListener.AppState state = checkResultBefore
                            ? OnCheckAppBackgroundListener.AppState.BACKGROUND
                            : OnCheckAppBackgroundListener.AppState.FOREGROUND;
                    listener.onAppState(state, VipModel.getAppTopAct());
                } else {
                    // the app state is changing
                    listener.onAppState(OnCheckAppBackgroundListener.AppState.CHANGING,
                            VipModel.getAppTopAct());
                }
            }
        }, ACTIVITY_START_INTERVAL_MAX_MILLIS);
    }

    public static OnCheckAppBackgroundListener.AppState getBackgroundState() {
        return isPossibleBackground() ? OnCheckAppBackgroundListener.AppState.BACKGROUND
                : OnCheckAppBackgroundListener.AppState.FOREGROUND;
    }

    public ActivityInterface getAppTopActivity() {
        return VipModel.getAppTopAct();
    }

    /**
     * Checks whether the given activity interface stands for the given activity, either
     * directly or as the web activity behind a {@link WebActDelegate}.
     *
     * @param activityInterface cached TOP activity/web activity
     * @param baseActivity      activity to check
     * @return {@code true} if given two activity are the same
     */
    public static boolean isSame(ActivityInterface activityInterface, Activity baseActivity) {
        // Reference equality; a WebActDelegate matches through the web activity it wraps.
        return activityInterface == baseActivity // if it is an BaseActivity
            || (activityInterface instanceof WebActDelegate
            && ((WebActDelegate) activityInterface).getWebActivity() == baseActivity); // if WebActivity
    }

    /**
     * Also true when tabOrAct is a TabFragment attached to the given activity; a detached tab
     * gives false.
     */
    public static boolean containsOrEqu(BaseActivity baseActivity, ActivityInterface tabOrAct) {
        if (isSame(tabOrAct, baseActivity)) {
            return true;
        }
        if (!(tabOrAct instanceof TabFragment)) {
            return false;
        }
        TabFragment tab = (TabFragment) tabOrAct;
        if (tab.getActivity() == null) {
            // the tab is not attached to an activity
            MvLog.error(TAG, "");
        }
        return tab.getActivity() == baseActivity;
    }

    private static boolean isPossibleBackground() {
        // no visible activity while the app still has a top one
        return VipModel.getTopAct() == null && VipModel.getAppTopAct() != null;
    }

    public interface OnCheckAppBackgroundListener {
        enum AppState {
            BACKGROUND, FOREGROUND, CHANGING
        }

        void onAppState(final AppState appState, ActivityInterface top);
    }
}
