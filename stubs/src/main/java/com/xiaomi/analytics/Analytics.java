// Stand-in for the analytics SDK class com.xiaomi.analytics.Analytics: no analytics service is
// reached; trackers log the events they are given.
package com.xiaomi.analytics;

import android.content.Context;

public class Analytics {
    private static Analytics sInstance;

    public static synchronized Analytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    public Tracker getTracker(String configKey) {
        return new Tracker(configKey);
    }
}
