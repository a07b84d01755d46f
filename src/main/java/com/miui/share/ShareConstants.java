/*
 * Gathers the string keys for the share config bundle, two request codes and the URL scheme names
 * used by the sharing code. Callers fill a Bundle under these keys, directly or through
 * MiuiShare.setShareConfig(Map), and that Bundle travels with each share as the config.
 */
package com.miui.share;

public class ShareConstants {
    /** 分享插件 */
    public final static String SHARE_CONFIG_KEY_WECHAT_APP_ID        = "wechat_app_id";
    public final static String SHARE_CONFIG_KEY_WEIBO_APP_KEY        = "weibo_app_key";
    public final static String SHARE_CONFIG_KEY_WEIBO_REDIRECT_URL   = "weibo_redirect_url";
    public final static String SHARE_CONFIG_KEY_WEIBO_SCOPE          = "weibo_scope";
    public final static String SHARE_CONFIG_KEY_MILIAO_APP_ID        = "miliao_app_id";
    public final static String SHARE_CONFIG_KEY_MILIAO_VIP_ID        = "miliao_vip_id";
    public final static String SHARE_CONFIG_KEY_APP_PACKAGE_NAME     = "app_package_name";
    public final static String SHARE_CONFIG_KEY_APP_NAME             = "app_name";
    @Deprecated
    public final static String SHARE_CONFIG_KEY_XIAOMI_SERVICE_ID    = "xiaomi_service_id";
    public static final String SHARE_CONFIG_KEY_SHARE_COMPONENT_LIST = "share_component_list";
    public static final String SHARE_CONFIG_KEY_SHARE_CHOOSER_TITLE  = "share_chooser_title";
    public static final String SHARE_CONFIG_KEY_EDITOR_ENDNOTE       = "endnote";

    /**
     * Request codes for auth results. AuthResultManager matches a result to a listener only by
     * exact code equality.
     */
    public static final int WEIBO_SDK_AUTH_REQUEST_CODE = 32973;
    public static final int MIUI_WEIBO_AUTH_REQUEST_CODE = 100;

    /**
     * Lower-case scheme names for comparison with a URI's scheme.
     */
    public final static String SCHEME_HTTP  = "http";
    public final static String SCHEME_HTTPS = "https";
}
