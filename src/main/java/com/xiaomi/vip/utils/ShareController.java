/*
 * Builds an ACTION_SEND intent from a ShareSourceInfo and opens the system chooser. The two
 * overloads differ in how they pick the MIME type and in whether they launch. The first always
 * launches, while the second launches only when shareBySystemSDKDirectly is true and otherwise
 * just logs an error. When shareImage is non-empty its Uri goes in EXTRA_STREAM and the text is
 * also put under sms_body; subject and text are always added.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.vip.R;

import java.io.File;

public class ShareController {
    private static final String TAG = "ShareController";
    /**
     * Extra key that messaging apps commonly read as the message body.
     */
    public static final String SMS_BODY = "sms_body";

    public static void share(ShareSourceInfo shareSourceInfo, Activity activity) {
        MvLog.info(TAG, "share with system SDK rather than ShareSDK");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareSourceInfo.isShareIconNativeFile && ContainerUtil.hasData(shareSourceInfo.shareImage) ? "image/*" : "text/plain");
        if (ContainerUtil.hasData(shareSourceInfo.shareImage)) {
            intent.putExtra(Intent.EXTRA_STREAM, shareSourceInfo.getImageUri());
            intent.putExtra(SMS_BODY, shareSourceInfo.shareText);
            MvLog.debug(TAG, "extra stream is %s", shareSourceInfo.getImageUri());
        } else {
            MvLog.debug(TAG, "no share image");
        }
        MvLog.debug(TAG, "share source info is %s", shareSourceInfo);

        intent.putExtra(Intent.EXTRA_SUBJECT, shareSourceInfo.shareSubject);
        intent.putExtra(Intent.EXTRA_TEXT, shareSourceInfo.shareText);
        try {
            // The chooser title is the subject if present, else the share string; any exception
            // from the launch is logged and not rethrown.
            VipUtils.startActivity(activity, Intent.createChooser(intent, ContainerUtil.hasData(shareSourceInfo.shareSubject) ? shareSourceInfo.shareSubject : activity.getString(R.string.share)));
        } catch (Exception e) {
            MvLog.error(TAG, "failed to share by system for %s", e);
        }
    }

    public static void share(ShareSourceInfo shareSourceInfo, Activity activity, boolean shareBySystemSDKDirectly) {
        MvLog.info(TAG, "share directly %s", shareBySystemSDKDirectly);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareBySystemSDKDirectly && (!shareSourceInfo.isShareIconNativeFile || !ContainerUtil.hasData(shareSourceInfo.shareImage)) ? "text/plain" : "image/*");

        if (ContainerUtil.hasData(shareSourceInfo.shareImage)) {
            intent.putExtra(Intent.EXTRA_STREAM, shareSourceInfo.getImageUri());
            intent.putExtra(SMS_BODY, shareSourceInfo.shareText);
            MvLog.debug(TAG, "extra stream is %s", shareSourceInfo.getImageUri());
        } else {
            MvLog.debug(TAG, "no share image");
        }
        MvLog.debug(TAG, "share source info is %s", shareSourceInfo);

        intent.putExtra(Intent.EXTRA_SUBJECT, shareSourceInfo.shareSubject);
        intent.putExtra(Intent.EXTRA_TEXT, shareSourceInfo.shareText);
        if (shareBySystemSDKDirectly) {
            try {
                VipUtils.startActivity(activity, Intent.createChooser(intent, ContainerUtil.hasData(shareSourceInfo.shareSubject) ?
                        shareSourceInfo.shareSubject : activity.getString(R.string.share)));
            } catch (Exception e) {
               MvLog.error(TAG, "failed to share by system for %s", e);
            }
        } else {
            // No intent is started in this branch.
            MvLog.error(TAG, "Share by ShareSDK not implemented");
        }
    }

    public static class ShareSourceInfo {
        public String shareSubject;
        public String shareText;
        public String shareImage;
        public boolean isShareIconNativeFile;
        public String composedText; // composed sharing text

        /**
         * Returns null for an empty path, a file Uri for a local file path, and otherwise the
         * string parsed as a Uri.
         */
        public Uri getImageUri() {
            Uri imageUri = null;
            if (ContainerUtil.isEmpty(shareImage)) {
                return null;
            }

            if (isShareIconNativeFile) {
                imageUri = Uri.fromFile(new File(shareImage));
            } else {
                imageUri = Uri.parse(shareImage);
            }
            return imageUri;
        }

        @Override
        public String toString() {
            return "ShareSourceInfo{" +
                    "shareSubject='" + shareSubject + '\'' +
                    ", shareText='" + shareText + '\'' +
                    ", shareImage='" + shareImage + '\'' +
                    ", isShareIconNativeFile=" + isShareIconNativeFile +
                    '}';
        }
    }
}
