/*
 * Soft assertions for hand-run tests: a failed check logs an error prefixed with "TEST Error"
 * through MvLog and returns, so the calling test keeps running instead of stopping on an
 * exception.
 */
package com.xiaomi.vip.tests;

import com.xiaomi.vip.utils.MvLog;

public class AssertUtil {

    private static final Object TAG = "AssertUtil";

    public static void assertNotNull(Object obj, String format, Object... args) {
        if (obj == null) {
            MvLog.error(TAG, "TEST Error " + format, args);
        }
    }

    public static void assertEqual(final int a, final int b, String format, Object... args) {
        // Both ints widen to long, so one comparison path serves both overloads.
        assertEqual((long) a, (long) b, format, args);
    }

    public static void assertEqual(final long a, final long b, String format, Object... args) {
        if (a != b) {
            MvLog.error(TAG, "TEST Error " + format, args);
        }
    }

}
