// Stand-in for the push SDK class com.xiaomi.mipush.sdk.Logger: keeps the logger the app hands in.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static LoggerInterface sLogger;

    /**
     * Null unsets the logger.
     */
    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }
}
