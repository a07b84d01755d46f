/*
 * Shares to Weibo, logging in first when no valid token is stored. Either way the intent is
 * copied, aimed at WeiboShareActivity and started with the app key from authInfo[0].
 */
package com.miui.share.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miui.share.AuthResultListener;
import com.miui.share.AuthResultManager;

public class WeiboSdkShare {
    private Activity mActivity;
    private WeiboAuth mWeiboAuth;

    public WeiboSdkShare(Activity activity) {
        mActivity = activity;
        mWeiboAuth = new WeiboAuth(activity);
    }

    public void share(final Intent intent, final String[] authInfo) {
        if (!WeiboAuth.isAccessTokenValid(getContext())) {
            // Listens for results under request code 32973, forwards them to WeiboAuth, and
            // removes itself after the first result.
            AuthResultManager.getInstance().addAuthResultListener(32973,
                    new AuthResultListener() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            mWeiboAuth.handleSsoAuthResult(requestCode, resultCode, data);
                            AuthResultManager.getInstance().removeAuthResultListener(requestCode);
                        }
                    });
            // The share activity starts only from the auth callback, which WeiboAuth calls when
            // the SDK reports completion with values; cancel or error starts nothing.
            mWeiboAuth.ssoAuth(authInfo, new WeiboAuth.WeiboAuthCallback() {
                @Override
                public void onComplete() {
                    mActivity.startActivity(getShareIntent(mActivity, intent, authInfo[0]));
                }
            });
        } else {
            mActivity.startActivity(getShareIntent(mActivity, intent, authInfo[0]));
        }
    }

    public static boolean isAuthResultReady(Context context) {
        return WeiboAuth.isAccessTokenValid(context);
    }

    private Context getContext() {
        return mActivity.getApplicationContext();
    }

    private Intent getShareIntent(Context context, Intent intent, String appkey) {
        // Copied so the caller's intent keeps its component and extras; WeiboShareActivity reads
        // the weibo_app_key extra.
        intent = new Intent(intent);
        intent.setClass(context, WeiboShareActivity.class);
        intent.putExtra("weibo_app_key", appkey);
        return intent;
    }

    public static void clean(Context context) {
        WeiboAuth.clean(context);
    }
}
