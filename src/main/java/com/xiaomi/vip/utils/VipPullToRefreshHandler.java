package com.xiaomi.vip.utils;

import android.content.Context;
import android.view.View;

import com.xiaomi.vip.MiVipAppDelegate;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public abstract class VipPullToRefreshHandler implements PtrHandler {

    private View mRefreshableView;
    private boolean mIsRefreshing;

    /**
     * @param refreshableView the root view under the header view, which will be check whether matches the refresh condition or not
     */
    public VipPullToRefreshHandler(View refreshableView) {
        mRefreshableView = refreshableView;
    }

    /**
     * With no refreshable view, only connectivity decides. Otherwise the view must be able to pull
     * down, and also be visible or have a network connection.
     */
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        boolean result = false;

        final Context context = MiVipAppDelegate.getApp();

        if (mRefreshableView == null) {
            result = NetworkUtils.isNetworkConnected(context);
        } else if ((mRefreshableView.getVisibility() == View.VISIBLE || NetworkUtils.isNetworkConnected(context)) &&
                PtrDefaultHandler.checkContentCanBePulledDown(frame, mRefreshableView, header)) {
            // refresh only if the view is visible or the network is connected, and the content can be pulled down
            result = true;
        }

        // Any allowed check marks a refresh as started; the flag stays set until
        // notifyRefreshComplete.
        if (!mIsRefreshing) {
            if (result) {
                mIsRefreshing = true;
            }
        }

        return result;
    }

    /**
     * refreshComplete is called only when a refresh was marked, so extra calls are harmless; the
     * flag is cleared in either case.
     */
    public void notifyRefreshComplete(PtrFrameLayout frameLayout) {
        if (mIsRefreshing) {
            frameLayout.refreshComplete();
        }
        mIsRefreshing = false;
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }
}
