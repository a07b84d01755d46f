/*
 * Keeps almost no logic of its own. Each lifecycle callback runs the framework's version first and
 * then the matching CommonBaseActivityImp method, and the action bar, login, notification and
 * request helpers call straight through to that object. Its own hooks (onResult, onAccountChange,
 * onNetworkEvent, onOtherEvent, customDefaultActionBar, onGradient, onActivityResultResumed) are
 * empty for subclasses to override. onHandleResult is final so that every model result reaches
 * onResult. mImp exists only from onCreate on, so the forwarding methods need onCreate to have
 * run.
 */
package com.xiaomi.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.vip.ModelCallback;
import com.xiaomi.vip.ModelResultListener;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import miui.app.ActionBar;

/**
 * Base of the native screens: hands its lifecycle, action bar and request work to a
 * CommonBaseActivityImp, passing itself for every role.
 */
public class BaseActivity extends miui.app.Activity implements ProxiedInterface,
        ModelCallback, ModelResultListener {
    /**
     * Null until onCreate, so none of the forwarders may be called before it.
     */
    private CommonBaseActivityImp mImp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index page answers for itself, so it is not sent to the index page when there is
        // no account and Back on it does not reopen it.
        mImp = new CommonBaseActivityImp(this, this, this, this, this, this, this) {
            @Override
            boolean isIndexPageItself() {
                // Calls this activity's own method each time, so a subclass that returns true is
                // seen by the helper.
                return BaseActivity.this.isIndexPageItself();
            }
        };
        // Must run after super.onCreate so the activity's action bar and intent are ready.
        mImp.onCreate(savedInstanceState);
    }

    @Override
    public boolean haveCustomStatistic() {
        return false;
    }

    public String getStatisNameParam() {
        return mImp.getStatisNameParam();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mImp.onNewIntent(intent);
    }

    protected void updateActionBarBgColor() {
        mImp.updateActionBarBgColor();
    }

    @Override
    public void initActionBarTitle() {
        mImp.initActionBarTitle();
    }

    public void setActionBarBgColor(int fromLevel, int toLevel) {
        mImp.setActionBarBgColor(fromLevel, toLevel);
    }

    protected void setActionBarTitle(CharSequence title) {
        mImp.setActionBarTitle(title);
    }

    protected boolean toLoginIfNoAccount(int reqCode) {
        return mImp.toLoginIfNoAccount(reqCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mImp.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImp.onResume();
    }

    @Override
    public void onActivityResultResumed() {
    }

    @Override
    public void onPause() {
        super.onPause();
        mImp.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mImp.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mImp.onSaveInstanceState(outState);
    }

    /**
     * Only the index page returns true.
     */
    protected boolean isIndexPageItself() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImp.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The helper gets Back first; the framework default runs only when the helper returns
        // false.
        if (!mImp.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Static, so subclasses can call it without an instance; CommonBaseActivityImp does the work.
     */
    static protected void releasePtrFrameHandler(PtrClassicFrameLayout ptrFrame) {
        CommonBaseActivityImp.releasePtrFrameHandler(ptrFrame);
    }

    @Override
    public boolean isShown() {
        return mImp.isShown();
    }

    public Context getContext() {
        return this;
    }

    protected void cancelNotificationIfNeed() {
        mImp.cancelNotificationIfNeed();
    }

    @Override
    public void sendRequest(VipRequest req) {
        mImp.sendRequest(req);
    }

    @Override
    public void onAccountChange(boolean isLogin) {
    }

    @Override
    public final void onHandleResult(RequestType type, VipResponse res, Object... requestParams) {
        onResult(type, res, requestParams);
    }

    @Override
    public boolean shouldDelegateAwardPopups() {
        // False: award popups are not delegated for this screen unless a subclass says otherwise.
        return false;
    }

    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
    }

    @Override
    public void onOtherEvent(Command cmd) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The framework call runs before the helper sees the result.
        super.onActivityResult(requestCode, resultCode, data);
        mImp.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setOnActivityResultListener(ActivityInterface.OnActivityResultListener listener) {
        mImp.setOnActivityResultListener(listener);
    }

    @Override
    public boolean isActivityDestroyed() {
        return mImp.isActivityDestroyed();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the helper sees this result; the framework version is not called here.
        mImp.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void customDefaultActionBar(ActionBar actionBar) {
    }

    @Override
    public void onGradient(int colorValue) {
    }
}
