package com.xiaomi.vip.common;

import com.xiaomi.vip.utils.MvLog;

/**
 * Debug output shared by the request layer.
 */
public class DebugUtils {

    private DebugUtils() {
    }

    public static void printStackTrace(String tag, StackTraceElement[] trace) {
        MvLog.printStackTraces(trace, tag);
    }
}
