/*
 * Builds a BaseActivityProxy from either a BaseActivity or a BaseFragment. The same object is
 * passed as both constructor arguments, so it fills both roles.
 */
package com.xiaomi.vip.utils;

import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.tabs.BaseFragment;

public class ActivityProxyCreator {

    public static BaseActivityProxy create(BaseActivity activity) {
        return new BaseActivityProxy(activity, activity);
    }

    public static BaseActivityProxy create(BaseFragment fragment) {
        return new BaseActivityProxy(fragment, fragment);
    }
}
