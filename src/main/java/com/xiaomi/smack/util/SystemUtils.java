/*
 * Keeps the application context from initialize in a static field that getContext and
 * getDeviceUUID read, so initialize must run first. getDeviceUUID turns a device identifier into a
 * short hashed token, and isDebugable reads the debuggable flag of the given context's app.
 */
package com.xiaomi.smack.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.push.service.DeviceInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemUtils {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Takes the id from blockingGetIMEI, or from getSimpleDeviceId when that is null, hashes its
     * bytes with SHA-1, encodes the 20-byte digest as URL-safe Base64 (flag 8) and keeps the first
     * 16 characters; returns null when neither id exists or SHA-1 is unavailable.
     */
    public static String getDeviceUUID() {
        String s = DeviceInfo.blockingGetIMEI(sContext);
        if (s == null) {
            s = DeviceInfo.getSimpleDeviceId(sContext);
        }
        if (s != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                s = Base64.encodeToString(messageDigest.digest(s.getBytes()), 8).substring(0, 16);
                return s;
            } catch (NoSuchAlgorithmException e) {
                MyLog.e(e);
            }
        }

        return null;
    }

    /**
     * Returns false when FLAG_DEBUGGABLE is clear or when reading the application info throws.
     */
    public static boolean isDebugable(Context context) {
        boolean mIsDebug = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            mIsDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            MyLog.e(e);
        }
        return mIsDebug;
    }


}
