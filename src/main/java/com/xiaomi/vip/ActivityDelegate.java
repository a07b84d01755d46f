/*
 * Tracks whether the wrapped activity is shown or destroyed and keeps its registration in VipModel
 * in step with its lifecycle. It registers the activity as the bottom activity on create and as
 * the top activity on resume, dropping the top entry on stop and both entries on destroy. Task,
 * intent, start, finish and getActivity calls go straight to the wrapped interface, and activity
 * results go to one optional listener that is cleared on destroy.
 */
package com.xiaomi.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.ui.ActivityInterface;

/**
 * a default implement for {@link ActivityInterface}, you should extends it for
 * your activity, as a delegation for your own activity
 */
public class ActivityDelegate implements ActivityInterface {

    /**
     * True only between onResume and the next onPause or onStop.
     */
    private boolean mIsShown;
    private OnActivityResultListener mOnActivityResultListener;
    private ActivityInterface mActivity;
    /**
     * Set once in onDestroy and never reset.
     */
    private boolean mIsDestroyed;

    public ActivityDelegate(ActivityInterface activity) {
        mActivity = activity;
    }

    @Override
    public boolean isShown() {
        return mIsShown;
    }


    @Override
    public void onCreate(Bundle state) {
        // Only the bottom registration happens here; the top one waits for onResume.
        VipModel.setBottomAct(mActivity);
    }

    @Override
    public void onPause() {
        mIsShown = false;
    }

    @Override
    public void onResume() {
        VipModel.setTopAct(mActivity);
        mIsShown = true;
    }

    @Override
    public void onStop() {
        // Removes only the top registration; the bottom one stays until onDestroy.
        VipModel.removeTopAct(mActivity);
        mIsShown = false;
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
        // Dropping the listener makes any result delivered after destroy a no-op through the null
        // check in onActivityResult.
        mOnActivityResultListener = null;
        VipModel.removeTopAct(mActivity);
        VipModel.removeBottomAct(mActivity);
    }

    @Override
    public int getTaskId() {
        return mActivity.getTaskId();
    }

    @Override
    public Intent getIntent() {
        return mActivity.getIntent();
    }

    @Override
    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    @Override
    public void finish() {
        mActivity.finish();
    }

    @Override
    public Activity getActivity() {
        return mActivity.getActivity();
    }

    @Override
    public void setOnActivityResultListener(OnActivityResultListener listener) {
        // Only one listener is held, so a later call replaces the earlier one, and null turns
        // forwarding off.
        mOnActivityResultListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mOnActivityResultListener != null) {
            mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isActivityDestroyed() {
        return mIsDestroyed;
    }
}
