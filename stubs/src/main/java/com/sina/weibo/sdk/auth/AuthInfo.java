// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.AuthInfo (the Weibo app can't run here).
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * What an app registered with Weibo: its key, redirect URL and scope.
 */
public class AuthInfo {
    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getScope() {
        return mScope;
    }
}
