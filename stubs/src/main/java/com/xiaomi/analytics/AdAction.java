// Stand-in for the analytics SDK class com.xiaomi.analytics.AdAction: an ad event's params and monitor URLs.
package com.xiaomi.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdAction {
    private final String mAction;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private final List<String> mMonitors = new ArrayList<String>();

    AdAction(String action) {
        mAction = action;
    }

    public AdAction addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public AdAction addParam(String key, long value) {
        mParams.put(key, String.valueOf(value));
        return this;
    }

    public AdAction addAdMonitor(List<String> urls) {
        mMonitors.addAll(urls);
        return this;
    }

    @Override
    public String toString() {
        return mAction + " " + mParams + " " + mMonitors;
    }
}
