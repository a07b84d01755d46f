/*
 * Gives tab fragments a common base that owns a ModelDelegate and routes requests, parameter
 * building, image loading and results through it. Visibility hints resume or pause the model, and
 * both they and onCreateView run loadTabDataIfNeed. That method starts the model's processor,
 * calls onPageSelected on the first pass only, and reports the view-created and visible flags to
 * onTabState. It calls loadTabData only on the pass made from onCreateView. onDestroy destroys the
 * model and sets a flag after which no loading pass runs, while activity-facing calls such as
 * getIntent, finish and getContext fall back or log when no activity is attached.
 */
package com.xiaomi.vip.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.ModelCallback;
import com.xiaomi.vip.ModelDelegate;
import com.xiaomi.vip.ModelResultListener;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.PullToRefreshUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

/**
 * To keep unified interface for functional methods of tab fragments.
 */
public abstract class BaseFragment extends Fragment implements RequestSender, ModelCallback, ModelResultListener, ActivityInterface {

    // MVC
    private ModelDelegate mModel;

    /**
     * Set in onCreateView and never cleared in this class; it is reported to onTabState on every
     * pass.
     */
    private boolean mIsViewCreated = false;
    private boolean mIsVisibleToUser;
    /**
     * Guards onPageSelected so it runs on the first loading pass only, whichever of
     * setUserVisibleHint or onCreateView comes first.
     */
    private boolean mIsFirstLoadCalled;

    /**
     * Fallback for getIntent when the fragment has no activity.
     */
    private Intent mIntent;
    private View mView;
    private boolean mIsActive;
    private boolean mIsDestroyed = false;

    public BaseFragment() {
        // The same fragment is passed for all three delegate roles it implements: sender, model
        // callback and result listener.
        mModel = new ModelDelegate(this, this, this);
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        this.mIsActive = active;
    }

    public void onNewIntent(Bundle extra) {
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
    }

    @Override
    public void onHandleResult(RequestType type, VipResponse res, Object...requestParams) {
        // The varargs are forwarded as an array to onResult, which subclasses override; the
        // default does nothing.
        onResult(type, res, requestParams);
    }

    public void onResult(RequestType type, VipResponse res, Object[] requestParams) {
    }

    @Override
    public void onAccountChange(boolean login) {
    }

    @Override
    public void onOtherEvent(Command event) {
    }

    @Override
    public void sendRequest(VipRequest request) {
        mModel.sendRequest(request);
    }

    public RequestParamUtil requestParamUtil() {
        return mModel.requestParamUtil();
    }

    /**
     * Find a view that was identified by the id attribute from the view of fragments. 
     * @see android.view.View#findViewById(int)
     * @return The view if found or null otherwise.
     */
    protected View findViewById(int id) {
        View view = null;
        if (mView == null) {
            // Before onCreateView has stored the view, this logs and returns null rather than
            // throwing.
            MvLog.error(this, "IllegalState : mView is not set.");
        } else {
            view = mView.findViewById(id);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The model is resumed or paused before the flag is stored, and the flag is stored before
        // loadTabDataIfNeed, so onTabState sees the new visibility.
        if (isVisibleToUser) {
            MvLog.debug(this, "resume model");
            mModel.onResume();
        } else {
            MvLog.debug(this, "pause model");
            mModel.onPause();
        }

        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        MvLog.debug(this, "setUserVisibleHint %s", isVisibleToUser);

        loadTabDataIfNeed();
    }

    public final void loadTabDataIfNeed() {
        // Passing false means a visibility change never calls loadTabData itself; only the pass
        // from onCreateView does.
        loadTabDataIfNeed(false);
    }

    private void loadTabDataIfNeed(boolean viewCreated) {
        // After onDestroy every pass is ignored, so a late visibility hint does not call into the
        // destroyed model.
        if (mIsDestroyed) {
            MvLog.debug(this, "ignore loading for already destroyed");
            return;
        }
        mModel.startProcessor();
        if (!mIsFirstLoadCalled) {
            mIsFirstLoadCalled = true;
            onPageSelected();
        }
        // Runs on every pass, so subclasses get the current flags each time visibility or view
        // creation changes.
        onTabState(mIsViewCreated, mIsVisibleToUser);

        if (viewCreated) {
            loadTabData();
        }

        mModel.cancelNotificationIfNeed();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = createTabView(inflater, container, savedInstanceState);
        MvLog.debug(this, "tab view %s created", mView);
        // The flag is set before the pass, so onTabState receives true for view creation on this
        // call.
        mIsViewCreated = true;
        loadTabDataIfNeed(true);
        return mView;
    }

    public boolean isViewCreated() {
        return mIsViewCreated;
    }

    protected void onTabState(boolean isViewCreated, boolean isVisibleToUser) {
    }

    protected void onPageSelected() {
    }

    protected abstract View createTabView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract void loadTabData();

    @Override
    public boolean isShown() {
        // TODO check its status more precisely.
        return isVisible();
    }

    public boolean isUiDetached() {
        return getContext() == null || isDetached();
    }

    public PicassoWrapper getPicasso() {
        return mModel.getPicasso();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        MvLog.debug(this, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        MvLog.debug(this, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        MvLog.debug(this, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MvLog.debug(this, "onDestroy fragment");
        // super.onDestroy runs first, then the model is destroyed and the flag is set, which
        // blocks later loading passes.
        mModel.onDestroy();
        mIsDestroyed = true;
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public int getTaskId() {
        // Requires an attached activity, because getActivity() is used here without a null check.
        return getActivity().getTaskId();
    }

    @Override
    public Intent getIntent() {
        // Fall back to the stored intent when no activity is attached.
        Activity activity = getActivity();
        return activity != null ? activity.getIntent() : mIntent;
    }

    @Override
    public void finish() {
        Activity activity = getActivity();
        if (activity == null) {
            MvLog.warn(this, "cannot finish activity : added %b, detached %b", isAdded(), isDetached());
        } else {
            activity.finish();
        }
    }

    @Override
    public Context getContext() {
        Activity activity = getActivity();
        // Returns the application from MiVipAppDelegate instead of the activity when none is
        // attached.
        return activity != null ? activity : MiVipAppDelegate.getApp();
    }

    @Override
    public void setOnActivityResultListener(OnActivityResultListener listener) {
        Activity act = getActivity();
        // Only a host implementing ActivityInterface can hold the listener; otherwise the listener
        // is dropped and an error is logged.
        if (act instanceof ActivityInterface) {
            ((ActivityInterface)act).setOnActivityResultListener(listener);
        } else {
            MvLog.error(this, "failed : setOnActivityResultListener");
        }
    }

    protected Context getApplicationContext() {
        return MiVipAppDelegate.getApp();
    }

    protected static void releasePtrFrameHandler(PtrClassicFrameLayout ptrFrame) {
        PullToRefreshUtil.releaseResourceOnDestroy(ptrFrame);
    }

    @Override
    public boolean haveCustomStatistic() {
        return false;
    }

    public String getStatisNameParam() {
        return mModel.getStatisNameParam();
    }

    public void onActivityResultResumed() {
    }

    @Override
    public boolean isActivityDestroyed() {
        Activity activity = getActivity();
        // Reports false when no activity is attached.
        return activity != null && activity.isDestroyed();
    }
}
