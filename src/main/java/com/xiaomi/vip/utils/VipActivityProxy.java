/*
 * Lets utilities query an activity's visibility and lifecycle and send statistics reports.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;

public interface VipActivityProxy {
    boolean isShown();

    Activity getActivity();

    boolean isActivityDestroyed();

    void sendStatisticsReport(String report);
}
