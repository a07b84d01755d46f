package com.xiaomi.vip.ui.web;

import android.text.TextUtils;

public class UrlConverter {
    static final String PATH = "/xiaomi_vip/loadUrl";
    static final String LOAD_URL = "loadUrl";
    static final String TYPE = "type";
    static final String URL = "url";

    private UrlConverter() {}

    public static String getURLDecorator(String type) {
        // For example, type "market" gives "/xiaomi_vip/loadUrl?type=market&url=".
        return PATH + "?" + TYPE + "=" + type + "&" + URL + "=";
    }

    /**
     * url = http://host/xiaomi_vip/loadUrl?type=market&url=xxx
     * return = market://xxx
     */
    public static String convertUrl(String url) {
        // Returns null for URLs without the path or whose action is not loadUrl; url must be
        // non-null.
        String result = null;
        if (url.indexOf(PATH) >= 0) {
            ParsedVipUrl parsed = JsUtils.parseVipUrl(url);

            if (TextUtils.equals(parsed.action, LOAD_URL)) {
                String type = (String) parsed.args.get(TYPE);
                String redUrl = (String) parsed.args.get(URL);
                result = type + "://" + redUrl;
            }
        }

        return result;
    }
}
