/*
 * Sends share content to WeChat through its SDK, either to a chat or to the timeline. The
 * constructor registers the app id with an IWXAPI instance, and shareIntent lets ShareUtils pull
 * subject, text, page URL and bitmaps out of an intent. Its callback then picks a text, image or
 * web page request and returns what sendReq returns. Each builder stamps the request with the
 * current time and sets the scene from shareTimeline, and clean unregisters the API, so it comes
 * last.
 */
package com.miui.share.wechat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.miui.share.ShareUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.util.ArrayList;

public class WechatShare {
    private static final String TAG = "MiuiShareWechatShare";

    /**
     * Thumbnail width and height, in pixels, used for image messages when the intent lacks the
     * thumb size extras.
     */
    private static final int DEFAULT_THUMB_SIZE = 300;

    private Activity mActivity = null;
    private IWXAPI mWechatShareAPI = null;

    public WechatShare(Activity activity, String appId) {
        mActivity = activity;
        // Built from the application context; the app id is registered at once, before any request
        // is sent.
        mWechatShareAPI = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId);
        mWechatShareAPI.registerApp(appId);
    }

    /**
     * Unregisters the app and drops the API and activity references; isAvailable and every share
     * path go through mWechatShareAPI, so the object is not meant to be used afterwards.
     */
    public void clean() {
        mActivity = null;

        if (mWechatShareAPI != null) {
            mWechatShareAPI.unregisterApp();
            mWechatShareAPI = null;
        }
    }

    public boolean isAvailable() {
        // True only when WeChat is installed and the installed version reports support for this
        // API.
        return mWechatShareAPI.isWXAppInstalled() && mWechatShareAPI.isWXAppSupportAPI();
    }

    public boolean shareIntent(final Intent intent, final boolean shareTimeline) {
        return ShareUtils.shareIntent(mActivity, intent, new ShareUtils.OnShareContentPreparedListener() {
            @Override
            public boolean onPrepared(String subject, String text, String pageUrl, ArrayList<Bitmap> thumbBitmaps) {
                // Only the first prepared bitmap is used; any others are ignored.
                Bitmap thumbBitmap = null;
                if (thumbBitmaps != null && !thumbBitmaps.isEmpty()) {
                    thumbBitmap = thumbBitmaps.get(0);
                }

                // A thumbnail with no subject, text or page URL is sent as a plain image. A page
                // URL otherwise gives a media message, and everything else falls
                // back to text.
                if (thumbBitmap != null && TextUtils.isEmpty(text) && TextUtils.isEmpty(subject) && TextUtils.isEmpty(pageUrl)) {
                    return shareImageMessage(intent, thumbBitmap, shareTimeline);
                } else if (!TextUtils.isEmpty(pageUrl)) {
                    return shareMediaMessage(subject, text, pageUrl, thumbBitmap, shareTimeline);
                } else {
                    // Reached when there is no page URL and some subject or text is present. The
                    // subject and thumbnail are not sent, so subject "Hi" with text "See this"
                    // gives a text message of just "See this".
                    return shareTextMessage(text, shareTimeline);
                }
            }
        });
    }

    /**
     * Puts the text into both the text object and the message description.
     */
    private boolean shareTextMessage(String text, boolean shareTimeline) {
        WXTextObject wxMediaObject = new WXTextObject();
        wxMediaObject.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxMediaObject;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        /*
         * 调用api接口，发送数据到微信
         */
        return mWechatShareAPI.sendReq(req);
    }

    /**
     * Returns false and sends nothing when the bitmap is null or already recycled. An image_url
     * extra starting with "http" is set as the remote image URL, and one starting with "file" is
     * passed as a local path. Any other value leaves the image object without a source.
     */
    private boolean shareImageMessage(Intent intent, Bitmap thumbBitmap, boolean shareTimeline) {
        boolean result = false;
        if ((thumbBitmap != null) && !thumbBitmap.isRecycled()) {
            WXImageObject wxMediaObject = new WXImageObject();
            String imageUrl = getImageUrl(intent);
            if (imageUrl != null && imageUrl.startsWith("http")) {
                wxMediaObject.imageUrl = imageUrl;
            } else if (imageUrl != null && imageUrl.startsWith("file")) {
                wxMediaObject.setImagePath(imageUrl);
            }

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = wxMediaObject;

            // The thumbnail is resized to the width and height extras, or 300 by 300 when they are
            // missing. When a new bitmap comes back, the caller's bitmap is recycled, so it cannot
            // be drawn after this call.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbBitmap, getThumbWidth(intent), getThumbHeight(intent), true);
            // createScaledBitmap may hand back the source bitmap itself
            if (scaledBitmap != thumbBitmap) {
                thumbBitmap.recycle();
            }
            msg.thumbData = Util.bmpToByteArray(scaledBitmap, true);  // 设置缩略图

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            /*
             * 调用api接口，发送数据到微信
             */
            result = mWechatShareAPI.sendReq(req);
        }

        return result;
    }

    private boolean shareMediaMessage(String title, String text, String url, Bitmap thumb, boolean shareTimeline) {
        boolean result = false;

        if (!TextUtils.isEmpty(url)) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            // The web page object carries the URL; title and description are set only when
            // non-empty and are left unset otherwise.
            WXMediaMessage msg = new WXMediaMessage(webpage);
            if (!TextUtils.isEmpty(title)) {
                msg.title = title;
            }
            if (!TextUtils.isEmpty(text)) {
                msg.description = text;
            }

            // Unlike the image path, the thumbnail is attached at its own size without scaling,
            // and it is skipped if recycled.
            if (thumb != null && !thumb.isRecycled()) {
                msg.setThumbImage(thumb);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            /*
             * 调用api接口，发送数据到微信
             */
            result = mWechatShareAPI.sendReq(req);
        }

        return result;
    }

    private static int getShareType(Intent intent) {
        return intent.getExtras().getInt("com.miui.share.extra.share_type");
    }

    private static int getThumbWidth(Intent intent) {
        return intent.getExtras().getInt("com.miui.share.extra.image_thumb_width", DEFAULT_THUMB_SIZE);
    }

    private static int getThumbHeight(Intent intent) {
        return intent.getExtras().getInt("com.miui.share.extra.image_thumb_height", DEFAULT_THUMB_SIZE);
    }

    private static String getImageUrl(Intent intent) {
        return intent.getExtras().getString("com.miui.share.extra.image_url");
    }
}
