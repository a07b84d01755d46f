package com.miui.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Package look-ups, starting share intents, and reading a share intent's content.
 */
public class ShareUtils {
    private static final String TAG = "MiuiShareUtils";

    /**
     * Gets what a share intent carries; the return value is the share's result.
     */
    public interface OnShareContentPreparedListener {
        boolean onPrepared(String subject, String text, String pageUrl, ArrayList<Bitmap> thumbBitmaps);
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Drawable getApplicationIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static CharSequence getApplicationName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The icon of the activity that would take the intent, or the app's icon if there is no such
     * activity.
     */
    public static Drawable getActivityIcon(Intent intent, String packageName, String activityName, Context context) {
        Intent target = new Intent(intent);
        target.setComponent(new ComponentName(packageName, activityName));
        try {
            return context.getPackageManager().getActivityIcon(target);
        } catch (PackageManager.NameNotFoundException e) {
            return getApplicationIcon(context, packageName);
        }
    }

    /**
     * The system's own chooser over the share intent.
     */
    public static void startSystemShare(Context context, Intent shareIntent) {
        Intent chooser = Intent.createChooser(newShareIntent(shareIntent),
                context.getString(R.string.miuishare_title_share));
        startActivity(context, chooser);
    }

    /**
     * A fresh share intent with the action, data, type and extras of the given one.
     */
    public static Intent newShareIntent(Intent shareIntent) {
        Intent intent = new Intent(shareIntent.getAction());
        intent.setDataAndType(shareIntent.getData(), shareIntent.getType());
        intent.putExtras(shareIntent);
        return intent;
    }

    /**
     * Sends the intent to the package, or to its activity when one is named.
     */
    public static boolean shareIntent(Intent intent, String packageName, String activityName, Context context) {
        if (TextUtils.isEmpty(activityName)) {
            intent.setPackage(packageName);
        } else {
            intent.setClassName(packageName, activityName);
        }
        return startActivity(context, intent);
    }

    /**
     * Reads subject, text, page URL and thumbnails (from the image URL extra and the stream extra)
     * and hands them to the listener.
     */
    public static boolean shareIntent(Context context, Intent intent, OnShareContentPreparedListener listener) {
        String pageUrl = intent.getStringExtra(ShareIntent.EXTRA_WEB_PAGE_URL);
        if (TextUtils.isEmpty(pageUrl)) {
            pageUrl = intent.getStringExtra(ShareIntent.EXTRA_URL);
        }
        ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();
        String imageUrl = intent.getStringExtra(ShareIntent.EXTRA_IMAGE_URL);
        if (!TextUtils.isEmpty(imageUrl)) {
            addBitmap(context, thumbs, Uri.parse(imageUrl));
        }
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            addBitmap(context, thumbs, stream);
        }
        return listener.onPrepared(intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getStringExtra(Intent.EXTRA_TEXT),
                pageUrl, thumbs);
    }

    private static void addBitmap(Context context, ArrayList<Bitmap> bitmaps, Uri uri) {
        Bitmap bitmap = null;
        String scheme = uri.getScheme();
        try {
            if (scheme == null) {
                bitmap = BitmapFactory.decodeFile(uri.getPath());
            } else if (scheme.startsWith(ShareConstants.SCHEME_HTTP)) {
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to read image " + uri, e);
        }
        if (bitmap != null) {
            bitmaps.add(bitmap);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    private static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent, e);
            return false;
        }
    }
}
