/*
 * Sorts the SIM's operator into one of four enum values by matching fixed prefixes of the operator
 * code string that TelephonyManager returns.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class OperatorUtils {
    public enum ChinaOperator {
        CMCC, CTL, UNICOM, UNKNOWN,
    }

    public static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String SIMOperator = tm.getSimOperator();
        return SIMOperator;
    }

    public static ChinaOperator getOperator(Context context) {
        String simOperator = getSimOperator(context);
        // Prefixes are checked in this order, and an unmatched or empty string gives UNKNOWN; e.g.
        // a code starting with "46001" gives UNICOM.
        if (simOperator.startsWith("46003") || simOperator.startsWith("46005")) {
            return ChinaOperator.CTL; //电信
        } else if (simOperator.startsWith("46001") || simOperator.startsWith("46006")) {
            return ChinaOperator.UNICOM; //联通
        } else if (simOperator.startsWith("46000") || simOperator.startsWith("46002")
                || simOperator.startsWith("46007") || simOperator.startsWith("46020")) {
            return ChinaOperator.CMCC; //移动
        }

        return ChinaOperator.UNKNOWN;
    }

}
