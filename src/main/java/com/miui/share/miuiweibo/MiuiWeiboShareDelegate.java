/*
 * Connects the Weibo share flow to ShareDelegate. It checks that the app key, redirect URL and
 * scope are present in the configuration bundle, then passes the intent made by
 * ShareUtils.newShareIntent and those three values to MiuiWeiboShare. Auth readiness and clean-up
 * both work on WeiboAuth's stored token.
 */
package com.miui.share.miuiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.share.ShareDelegate;
import com.miui.share.ShareUtils;
import com.miui.share.weibo.WeiboAuth;

public class MiuiWeiboShareDelegate extends ShareDelegate {
    private static final String TAG = "MiuiShare";

    public MiuiWeiboShareDelegate(Bundle config) {
        super(196611, config);
    }
    @Override
    public boolean share(Intent shareIntent) {
        MiuiWeiboShare weiboShare = new MiuiWeiboShare(mActivity);

        String key = mShareConfiguration.getString("weibo_app_key");
        String redir = mShareConfiguration.getString("weibo_redirect_url");
        String scope = mShareConfiguration.getString("weibo_scope");

        // Any missing or empty value returns false before any sign-on or screen starts.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(redir) || TextUtils.isEmpty(scope)) {
            return false;
        }

        String endnote = mShareConfiguration.getString("endnote");
        weiboShare.setEndnoteText(endnote);

        // The array order key, redirect URL, scope is the order ssoAuth receives.
        return weiboShare.share(ShareUtils.newShareIntent(shareIntent), new String[] {
            key,
            redir,
            scope
        });
    }

    @Override
    protected String getPackageName() {
        return "com.sina.weibo";
    }

    @Override
    public boolean isAuthResultReady() {
        return WeiboAuth.isAccessTokenValid(mActivity);
    }

    @Override
    public void clean() {

        WeiboAuth.clean(mActivity);
    }
}
