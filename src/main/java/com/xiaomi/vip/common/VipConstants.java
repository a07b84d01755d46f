package com.xiaomi.vip.common;

/**
 * Server error codes shared by the request handling.
 */
public class VipConstants {

    private VipConstants() {
    }

    /**
     * True for the errors telling the task's state on the server differs from the local one:
     * 13334 already started, 13335 and 13336 not ended, 13337 already ended.
     */
    public static boolean isUserErrorOfTaskState(int code) {
        return code >= 13334 && code <= 13337;
    }
}
