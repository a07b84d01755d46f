/*
 * Read-only queries: the host activity, whether the screen is shown now, and whether its activity
 * is destroyed. BaseActivity returns itself as the activity.
 */
package com.xiaomi.vip.ui;

import android.app.Activity;

/**
 * Status of a screen (activity or fragment) as seen by proxies and controllers.
 */
public interface ActivityStatusInterface {
    Activity getActivity();

    boolean isShown();

    boolean isActivityDestroyed();
}
