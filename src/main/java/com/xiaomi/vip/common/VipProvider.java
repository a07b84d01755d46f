package com.xiaomi.vip.common;

import android.net.Uri;

/**
 * The public contract of service.VipContentProvider: authority and the user-level table.
 */
public class VipProvider {
    public static final String AUTHORITY = "com.xiaomi.vip.provider";

    public static class User {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");
    }
}
