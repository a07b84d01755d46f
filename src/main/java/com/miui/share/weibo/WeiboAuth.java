/*
 * Logs in to Weibo through SSO and keeps the resulting token in the private "Weibo" shared
 * preferences. ssoAuth builds an SsoHandler on a background thread and starts authorization on the
 * main thread. The activity result must then reach handleSsoAuthResult so the SDK can call
 * AuthListener, which saves a valid token and notifies the caller's WeiboAuthCallback. The static
 * read, validity, save and clean helpers all use the same preferences file.
 */
package com.miui.share.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeiboAuth {
    private static final String TAG = "MiuiShare";

    private static final String PREF_NAME = "Weibo";
    private static final String PREF_KEY_WEIBO_UID = "weibo_uid";
    private static final String PREF_KEY_WEIBO_TOKEN = "weibo_token";
    private static final String PREF_KEY_WEIBO_EXPIRES_IN = "weibo_expires_in";

    /**
     * Stays null until the background task has built it; results passed to handleSsoAuthResult
     * before then are dropped.
     */
    private SsoHandler mSsoHandler;

    private AuthListener mAuthListener = new AuthListener();

    private Activity mActivity;

    private WeiboAuthCallback mCallback;

    public WeiboAuth(Activity activity) {
        mActivity = activity;
    }

    private void buildSsoHandler(final Activity activity, final AuthInfo authInfo) {
        // SsoHandler is constructed in doInBackground, while authorize runs in onPostExecute on
        // the main thread, after the field is set.
        AsyncTask<Void, Void, SsoHandler> task = new AsyncTask<Void, Void, SsoHandler>() {
            @Override
            protected SsoHandler doInBackground(Void... params) {
                return new SsoHandler(activity, authInfo);
            }

            @Override
            protected void onPostExecute(SsoHandler ssoHandler) {
                super.onPostExecute(ssoHandler);
                mSsoHandler = ssoHandler;
                mSsoHandler.authorize(mAuthListener);
            }
        };

        task.execute();
    }

    /**
     * SSO 登录：通过微博客户端，进行登录/授权。
     *
     * @param authInfo appKey、redirectUrl、scope
     */
    public void ssoAuth(String[] authInfo, WeiboAuthCallback callback) {
        Log.d(TAG, "sso auth");
        mCallback = callback;
        final AuthInfo mAuthInfo
                = new AuthInfo(mActivity, authInfo[0], authInfo[1], authInfo[2]);
        buildSsoHandler(mActivity, mAuthInfo);
    }

    public void handleSsoAuthResult(int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private static void parseAccessToken(Context context, Bundle values) {
        Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);

        if (mAccessToken != null && mAccessToken.isSessionValid()) {
            String token = mAccessToken.getToken();
            String displayDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(mAccessToken.getExpiresTime()));
            Log.d(TAG, "parseAccessToken - AccessToken - " + "uid = " + mAccessToken.getUid()
                    + ", expire date = " + displayDate);
            // The absolute expiry time from getExpiresTime is what gets stored under the
            // expires_in key, and readAccessToken puts it back with setExpiresTime.
            saveAccessToken(context, token, mAccessToken.getUid(), mAccessToken.getExpiresTime());
        } else {
            // On an invalid session the user always sees a toast, while the error log is written
            // only when a code came back.
            String code = values.getString("code", "");
            String msg = "Session invalid. code: " + code;
            if (!TextUtils.isEmpty(code)) {
                Log.e(TAG, msg);
            }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public interface WeiboAuthCallback {
        void onComplete();
    }

    /**
     * 微博认证授权回调类。SSO 登录时，需要调用
     * {@link SsoHandler#authorizeCallBack} 后，该回调才会被执行。
     */
    private class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // values includes the token, so it is not written to the log here.
            Log.e(TAG, "AuthListener.onComplete");
            // The callback runs whenever values is non-null, even if parseAccessToken found the
            // session invalid and saved nothing.
            if (values != null) {
                parseAccessToken(mActivity, values);
                if (mCallback != null) {
                    mCallback.onComplete();
                }
            }
        }

        @Override
        public void onCancel() {
            Log.e(TAG, "AuthListener.onCancel");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.e(TAG, "AuthListener.onWeiboException - " + e.toString());
        }
    }

    /**
     * Clears every key in the preferences file, so a later readAccessToken finds no stored values.
     */
    public static void clean(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    private static void saveAccessToken(Context context, String token, String uid, long expiresIn) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        sp.edit().putString(PREF_KEY_WEIBO_UID, uid).putString(PREF_KEY_WEIBO_TOKEN, token)
                .putLong(PREF_KEY_WEIBO_EXPIRES_IN, expiresIn).commit();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        // Missing keys yield an empty uid and token and an expiry of 0.
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        accessToken.setUid(sp.getString(PREF_KEY_WEIBO_UID, ""));
        accessToken.setToken(sp.getString(PREF_KEY_WEIBO_TOKEN, ""));
        accessToken.setExpiresTime(sp.getLong(PREF_KEY_WEIBO_EXPIRES_IN, 0));
        return accessToken;
    }

    public static boolean isAccessTokenValid(Context context) {
        Oauth2AccessToken accessToken = readAccessToken(context);
        return accessToken.isSessionValid();
    }
}
