/*
 * Converts between int flags and booleans; any nonzero int counts as true.
 */
package com.xiaomi.vip.utils;

public class ProtoUtils {
    public static boolean intAsBool(int value) {
        return value != 0;
    }

    public static int boolAsInt(boolean value) {
        return value ? 1 : 0;
    }
}
