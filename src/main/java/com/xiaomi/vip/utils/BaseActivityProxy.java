/*
 * Adapts an ActivityStatusInterface and a RequestSender to VipActivityProxy. Activity, visibility,
 * destroyed-state and toString calls go to the status object, and statistics reports are built
 * from a key and sent through the request sender.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;

import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.ui.ActivityStatusInterface;

public class BaseActivityProxy implements VipActivityProxy {

    private final ActivityStatusInterface mActivityStatus;
    private final RequestSender mRequestSender;

    public BaseActivityProxy(ActivityStatusInterface activityStatus, RequestSender requestSender) {
        mActivityStatus = activityStatus;
        mRequestSender = requestSender;
    }

    @Override
    public Activity getActivity() {
        return mActivityStatus.getActivity();
    }

    @Override
    public boolean isShown() {
        return mActivityStatus.isShown();
    }

    @Override
    public boolean isActivityDestroyed() {
        return mActivityStatus.isActivityDestroyed();
    }

    @Override
    public void sendStatisticsReport(String key) {
        // StatisticsReporter turns the key into a request, and this proxy's sender sends it.
        mRequestSender.sendRequest(StatisticsReporter.createStatisticsRequestByKey(key));
    }

    @Override
    public String toString() {
        return mActivityStatus.toString();
    }
}
