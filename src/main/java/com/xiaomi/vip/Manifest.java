package com.xiaomi.vip;

/**
 * handle some string resources defined in AndroidManifest.xml
 */
public final class Manifest {
    /**
     * Permission names must match those declared in AndroidManifest.xml; a mismatch fails the
     * permission checks that use them.
     */
    public static final class permission {
        /**
         * send command to specified service
         */
        public static final String SERVICE
                = "com.xiaomi.vip.permission.SERVICE";

        /**
         * let vip service invoke private api
         */
        public static final String INTERNAL_SERVICE
                = "com.xiaomi.vip.permission.INTERNAL_SERVICE";

        /**
         * receive push notification
         */
        public static final String MIPUSH_RECEIVE
                = "com.xiaomi.vip.permission.MIPUSH_RECEIVE";
    }
}
