// Stand-in for the analytics SDK class com.xiaomi.analytics.Tracker: logs each tracked action.
package com.xiaomi.analytics;

import android.util.Log;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String mConfigKey;

    Tracker(String configKey) {
        mConfigKey = configKey;
    }

    public void track(AdAction action) {
        Log.i(TAG, mConfigKey + ": " + action);
    }
}
