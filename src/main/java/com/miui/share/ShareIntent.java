/*
 * Defines the extra keys and share-type values for share intents and for the intents that relay
 * them. MiuiShare writes EXTRA_SHARE_FLAG, EXTRA_SHARE_CONFIG and EXTRA_SHARE_INTENT, and
 * AuthActivity reads them back to rebuild the share request. The other keys name content for the
 * shared intent, such as page and image URLs, image sizes, server template, JSON and text fields,
 * and overlay intents named for WeChat, Weibo and the "more" entry.
 */
package com.miui.share;

public class ShareIntent {
    /**
     * VALUE_SHARE_TYPE_DEFAULT and VALUE_SHARE_TYPE_ADVANCED are both 0, so a reader cannot tell
     * them apart by value.
     */
    public final static int VALUE_SHARE_TYPE_DEFAULT   = 0;

    public static final int VALUE_SHARE_TYPE_ADVANCED    = 0;
    public static final int VALUE_SHARE_TYPE_IMAGE_URL   = 1;
    public static final int VALUE_SHARE_TYPE_WEB_PAGE_URL = 2;
    public static final int VALUE_SHARE_TYPE_LOCAL_IMAGE  = 3;
    public static final int VALUE_SHARE_TYPE_TEXT         = 4;

    public static final String EXTRA_WEB_PAGE_URL          = "com.miui.share.extra.web_page_url";
    public static final String EXTRA_IMAGE_URL             = "com.miui.share.extra.image_url";
    public final static String EXTRA_SHARE_FLAG             = "com.miui.share.extra.flag";
    public final static String EXTRA_SHARE_CONFIG           = "com.miui.share.extra.config";
    /**
     * EXTRA_SHARE_TYPE and EXTRA_SERVER_SHARE_TYPE hold the same string, so writing either one
     * into an intent replaces the other.
     */
    public final static String EXTRA_SHARE_TYPE             = "com.miui.share.extra.share_type";
    public final static String EXTRA_SHARE_INTENT           = "com.miui.share.extra.intent";
    public final static String EXTRA_SHARE_INTENT_OVERLAY_WECHAT = "com.miui.share.extra.intent_overlay_wechat";
    public final static String EXTRA_SHARE_INTENT_OVERLAY_WECHAT_TIMELINE = "com.miui.share.extra.intent_overlay_wechat_timeline";
    public static final String EXTRA_SHARE_INTENT_OVERLAY_WEIBO_SDK = "com.miui.share.extra.intent_overlay_weibo_sdk";
    public final static String EXTRA_SHARE_INTENT_OVERLAY_WEIBO_SDK_SERVER = "com.miui.share.extra.intent_overlay_weibo_sdk_server";
    public final static String EXTRA_SHARE_INTENT_OVERLAY_MORE = "com.miui.share.extra.intent_overlay_more";
    public final static String EXTRA_SERVER_SHARE_TYPE      = "com.miui.share.extra.share_type";
    public final static String EXTRA_SERVER_SHARE_TEMPLATE  = "com.miui.share.extra.server_share_template";
    public final static String EXTRA_SERVER_SHARE_APP_NAME  = "com.miui.share.extra.server_share_app_name";
    public final static String EXTRA_SERVER_SHARE_JSON      = "com.miui.share.extra.server_share_json";
    public final static String EXTRA_SERVER_SHARE_TEXT      = "com.miui.share.extra.server_share_text";
    public final static String EXTRA_SERVER_SHARE_APPEND_TEXT = "com.miui.share.extra.server_share_append_text";
    public final static String EXTRA_URL                    = "com.miui.share.extra.url";
    public final static String EXTRA_IMAGE_BACKGROUND       = "com.miui.share.extra.image_background";
    public final static String EXTRA_IMAGE_THUMB_WIDTH      = "com.miui.share.extra.image_thumb_width";
    public final static String EXTRA_IMAGE_THUMB_HEIGHT     = "com.miui.share.extra.image_thumb_height";
    public final static String EXTRA_IMAGE_WIDTH            = "com.miui.share.extra.image_width";
}
