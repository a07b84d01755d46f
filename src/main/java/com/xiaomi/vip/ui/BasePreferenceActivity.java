/*
 * Preference-screen base activity that hands its lifecycle, action bar, login, request and
 * permission work to a CommonBaseActivityImp created in onCreate, passing itself as every callback
 * role the helper needs. Lifecycle overrides call super first and then the matching helper method,
 * so mImp must exist before any other method that touches it runs. Network results come back
 * through onHandleResult and are funnelled into the overridable onResult. The remaining callbacks
 * are empty hooks for subclasses, and award popups and custom statistics are switched off by
 * default.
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
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.utils.MvLog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import miui.app.ActionBar;
import miui.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity implements ProxiedInterface,
        ModelCallback, ModelResultListener {
    private CommonBaseActivityImp mImp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trailing true is doNotInvokeLogin, so the helper skips its index-page redirect when
        // there is no account and always sets up the receiver, action bar and delegates.
        mImp = new CommonBaseActivityImp(this, this, this, this, this, this, this, true);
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
        MvLog.info(this, "onStart %s", this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mImp.onResume();
    }

    /**
     * Called by the helper on every resume except the first, for subclasses that need to refresh
     * after returning from another screen.
     */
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

    protected boolean isIndexPageItself() {
        return mImp.isIndexPageItself();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mImp.onDestroy();
    }

    static protected void releasePtrFrameHandler(PtrClassicFrameLayout ptrFrame) {
        CommonBaseActivityImp.releasePtrFrameHandler(ptrFrame);
    }

    @Override
    public boolean isShown() {
        return mImp.isShown();
    }

    /**
     * Returns the activity itself, unlike the helper's getContext, which asks its activity
     * delegate.
     */
    public Context getContext() {
        return this;
    }

    public RequestParamUtil requestParamUtil() {
        return mImp.requestParamUtil();
    }

    @Override
    public void sendRequest(VipRequest req) {
        mImp.sendRequest(req);
    }

    @Override
    public void onAccountChange(boolean isLogin) {
    }

    /**
     * Final so subclasses cannot bypass this single entry point; they override onResult instead,
     * which receives the same arguments unchanged.
     */
    @Override
    public final void onHandleResult(RequestType type, VipResponse res, Object... requestParams) {
        onResult(type, res, requestParams);
    }

    /**
     * Returning false keeps the helper from creating its award popup controller, so award results
     * go straight to onResult.
     */
    @Override
    public boolean shouldDelegateAwardPopups() {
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
        mImp.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void customDefaultActionBar(ActionBar actionBar) {
    }

    @Override
    public void onGradient(int colorValue) {

    }
}
