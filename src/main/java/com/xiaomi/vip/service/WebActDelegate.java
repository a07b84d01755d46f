/*
 * Wraps a BaseProcessActivity behind the ActivityInterface contract, exposing the wrapped
 * activity, a show flag and its destroyed state, while the lifecycle and navigation methods do
 * nothing and the accessors return fixed defaults.
 */
package com.xiaomi.vip.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.web.BaseProcessActivity;

public class WebActDelegate extends Activity implements ActivityInterface {

    final BaseProcessActivity mWebActivity;
    /**
     * Volatile, so a value set by setShowState on one thread is seen by isShown on another; it
     * starts true, so the delegate reports shown until told otherwise.
     */
    volatile boolean mWebActShow = true;
    public WebActDelegate(BaseProcessActivity webActivity) {
        mWebActivity = webActivity;
    }

    public BaseProcessActivity getWebActivity() {
        return mWebActivity;
    }

    public void setShowState(boolean isShow) {
        mWebActShow = isShow;
    }

    @Override
    public boolean isShown() {
        return mWebActShow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Fixed values: task id 0, and a null intent and activity, whatever the wrapped activity
     * holds.
     */
    @Override
    public int getTaskId() {
        return 0;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void startActivity(Intent intent) {

    }

    /**
     * Only finish reaches the Activity superclass; it acts on this delegate object, not on
     * mWebActivity.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void setOnActivityResultListener(OnActivityResultListener listener) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean isActivityDestroyed() {
        // A null wrapped activity counts as not destroyed.
        return mWebActivity != null ? mWebActivity.isDestroyed() : false;
    }
}
