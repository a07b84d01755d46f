// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WeiboAuthListener (the Weibo app can't run here).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Told how a sign-in through the Weibo app ended.
 */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
