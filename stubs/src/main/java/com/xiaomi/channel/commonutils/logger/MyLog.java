// Stand-in for the push SDK class com.xiaomi.channel.commonutils.logger.MyLog: logs to logcat.
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public class MyLog {
    private static final String TAG = "MyLog";

    public static void e(Throwable t) {
        Log.e(TAG, "", t);
    }
}
