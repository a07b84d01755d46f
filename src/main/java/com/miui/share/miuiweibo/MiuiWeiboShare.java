/*
 * Makes sure a valid Weibo access token exists before opening the share editor. With a valid
 * stored token the editor opens at once. Otherwise single sign-on starts and the editor opens from
 * its completion callback. The sign-on activity result is routed through AuthResultManager to
 * mWeiboAuth by a listener that is registered before ssoAuth starts.
 */
package com.miui.share.miuiweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miui.share.AuthResultListener;
import com.miui.share.AuthResultManager;
import com.miui.share.weibo.WeiboAuth;

public class MiuiWeiboShare {
    private static final String TAG = MiuiWeiboShare.class.getName();
    private String mEndnoteText;
    private Activity mActivity;
    private WeiboAuth mWeiboAuth;

    public MiuiWeiboShare(Activity activity) {
        mActivity = activity;
        mWeiboAuth = new WeiboAuth(mActivity);
    }

    public void setEndnoteText(String endnoteText) {
        mEndnoteText = endnoteText;
    }

    /**
     * This always returns true. weiboConfig goes to ssoAuth unchanged, in the order the delegate
     * built it.
     */
    public boolean share(final Intent shareIntent, String[] weiboConfig) {
        boolean retult = true;

        if (!WeiboAuth.isAccessTokenValid(getContext())) {
            // request code of the SSO authorization result
            AuthResultManager.getInstance().addAuthResultListener(32973,
                    new AuthResultListener() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            // The listener removes itself after handling one result, so a later
                            // result with the same request code is not passed to mWeiboAuth again.
                            mWeiboAuth.handleSsoAuthResult(requestCode, resultCode, data);
                            AuthResultManager.getInstance().removeAuthResultListener(requestCode);
                        }
                    });

            mWeiboAuth.ssoAuth(weiboConfig, new WeiboAuth.WeiboAuthCallback() {

                @Override
                public void onComplete() {
                    /*
                     * after sso authorize success, do the real share
                     */
                    startShareEditor(mActivity, shareIntent);
                }
            });
        } else {
            startShareEditor(mActivity, shareIntent);
        }
        return retult;
    }

    private Context getContext() {
        return mActivity.getApplicationContext();
    }

    /**
     * All share extras are copied first, then the endnote is added under EXTRA_ENDNOTE; a null
     * endnote is stored as a null extra.
     */
    private void startShareEditor(Activity activity, Intent shareIntent) {
        Log.d(TAG, "Weibo Share via server, ");
        Intent intent = new Intent(activity, WeiboShareEditActivity.class);
        intent.putExtras(shareIntent);
        intent.putExtra(WeiboShareEditActivity.EXTRA_ENDNOTE, mEndnoteText);
        activity.startActivity(intent);
    }
}
