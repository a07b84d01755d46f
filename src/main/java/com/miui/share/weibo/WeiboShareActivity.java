/*
 * Activity that receives the intent from WeiboSdkShare, builds a WeiboShare from the weibo_app_key
 * extra, and lets ShareUtils extract the content before handing it over.
 */
package com.miui.share.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.miui.share.ShareUtils;

import java.util.ArrayList;

public class WeiboShareActivity extends Activity {
    private static final String TAG = "MiuiShare";

    private WeiboShare mWeiboShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        String appKey = intent.getStringExtra("weibo_app_key");
        mWeiboShare = new WeiboShare();
        mWeiboShare.onCreate(savedInstanceState, this, appKey);

        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        ShareUtils.shareIntent(this, intent, new ShareUtils.OnShareContentPreparedListener() {
            @Override
            public boolean onPrepared(String subject, String text, String pageUrl, ArrayList<Bitmap> thumbBitmaps) {
                Bitmap thumbBitmap = null;
                if (thumbBitmaps != null && !thumbBitmaps.isEmpty()) {
                    thumbBitmap = thumbBitmaps.get(0);
                }
                // Only the text and the first bitmap go on; subject and page URL are not passed.
                return mWeiboShare.share(text, thumbBitmap);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents go to mWeiboShare instead of being handled as a fresh share.
        mWeiboShare.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result, whatever its code, ends this activity.
        finish();
    }
}
