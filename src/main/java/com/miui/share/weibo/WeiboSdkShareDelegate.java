/*
 * Shares through the Weibo SDK flow using the app key, redirect URL and scope from the
 * configuration, and reports auth readiness from the stored token.
 */
package com.miui.share.weibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.share.ShareDelegate;
import com.miui.share.ShareUtils;

public class WeiboSdkShareDelegate extends ShareDelegate {
    private static final String TAG = "MiuiShare";

    public WeiboSdkShareDelegate(Bundle shareConfiguration) {
        super(65539, shareConfiguration);
    }

    @Override
    public boolean share(Intent shareIntent) {
        String appKey = mShareConfiguration.getString("weibo_app_key");
        String redirectUrl = mShareConfiguration.getString("weibo_redirect_url");
        String scope = mShareConfiguration.getString("weibo_scope");
        // All three values are required; with any of them empty, share returns false before any
        // login is tried.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(redirectUrl) || TextUtils.isEmpty(scope)) {
            return false;
        }

        WeiboSdkShare weiboSdkShare = new WeiboSdkShare(mActivity);
        weiboSdkShare.share(ShareUtils.newShareIntent(shareIntent), new String[] {appKey, redirectUrl, scope});

        // True means the flow was started, not that a post was made.
        return true;
    }

    @Override
    protected String getPackageName() {
        return "com.sina.weibo";
    }

    @Override
    public void clean() {
        // Clears the stored token, so the next share logs in again.
        WeiboSdkShare.clean(mActivity);
    }

    @Override
    public boolean isShareAvailable() {
        return super.isShareAvailable();
    }

    @Override
    public boolean isAuthResultReady() {
        return WeiboSdkShare.isAuthResultReady(mActivity);
    }
}
