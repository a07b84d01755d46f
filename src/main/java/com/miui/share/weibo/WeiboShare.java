package com.miui.share.weibo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Posts a text, with an optional image, to the Weibo app. The app's answer ends the share.
 */
public class WeiboShare {
    private static final String TAG = "MiuiShare";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final int REQUEST_CODE_SHARE = 1;
    /** Appended to the host app's package name; the manifest declares the provider under it. */
    private static final String FILE_PROVIDER = ".miuishare.fileprovider";

    private Activity mActivity;
    private String mAppKey;

    public void onCreate(Bundle savedInstanceState, Activity activity, String appKey) {
        mActivity = activity;
        mAppKey = appKey;
    }

    public boolean share(String text, Bitmap thumb) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra("weibo_app_key", mAppKey);
        intent.setType("text/plain");
        if (thumb != null) {
            File file = new File(mActivity.getCacheDir(), "weibo_share.png");
            try (OutputStream out = new FileOutputStream(file)) {
                thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                // the Weibo app can't open our cache by path: it gets a content URI it may read
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity,
                        mActivity.getPackageName() + FILE_PROVIDER, file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
            } catch (IOException e) {
                Log.e(TAG, "failed to write the share image", e);
            }
        }
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_SHARE);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Weibo can't take the share", e);
            return false;
        }
    }

    /**
     * The Weibo app answers a share with a new intent: the share is over.
     */
    public void onNewIntent(Intent intent) {
        mActivity.finish();
    }
}
