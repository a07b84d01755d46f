/*
 * Number helpers that never throw on bad input: parsing with a default, picking the first nonzero
 * value, and warning about longs outside int range.
 */
package com.xiaomi.vip.utils;

import android.text.TextUtils;

/**
 * Number utils
 */
public class NumberUtils {

    public static final String TAG = "NumberUtils";

    private NumberUtils() {

    }

    /**
     * 捕获了相关异常，外部调用不用捕获
     *
     * @param value
     * @return
     */
    public static long parseLong(String value, long defaultValue) {
        // Null, empty or unparsable text such as "12a" or " 5" leaves the default.
        long result = defaultValue;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Long.parseLong(value);
            } catch (Exception e) {
                MvLog.warn(TAG, "failed to parse number %s for %s", value, e);
            }
        }
        return result;
    }

    /**
     * Returns the first nonzero value, e.g. (0, 7, 3) gives 7; no values or all zeros give 0.
     */
    public static long getFirstValid(long... values) {
        if (ContainerUtil.isEmpty(values)) {
            return 0;
        }
        for (long value : values) {
            if (value != 0) {
                return value;
            }
        }
        return 0;
    }

    public static void warnIfOutOfIntBound(long value) {
        // The bounds are inclusive, so exactly Integer.MAX_VALUE also prints the stack.
        if (value <= Integer.MIN_VALUE || value >= Integer.MAX_VALUE) {
            MvLog.printThreadStacks("long out of integer bound : " + value);
        }
    }
}
