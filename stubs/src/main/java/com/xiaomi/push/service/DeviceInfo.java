// Stand-in for the push SDK class com.xiaomi.push.service.DeviceInfo: device ids from the framework.
package com.xiaomi.push.service;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * The IMEI, or null when it can't be read.
     */
    public static String blockingGetIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getDeviceId() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getSimpleDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
