/*
 * Lets page scripts make HTTP calls through the app. The injected vipHttpRequest function loads a
 * local path carrying url, method and JSON args, and the web layer routes any URL containing that
 * path here. getResponse wraps a VipInputStream that calls process for the body. process performs
 * the query for the sendHttp action and returns its text as a JSON stream, or null.
 */
package com.xiaomi.vip.ui.web;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.xiaomi.vip.model.ServerManager;
import com.xiaomi.vip.model.webcache.WebConstants;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsyncHttpRequestHandler implements IUrlHandler, IJsCodeInterface {

    static final String URL = "/xiaomi_vip/sendHttp";
    static final String ARG_URL = "url";
    static final String ARGS_METHOD = "method";
    static final String ARG_ARGS = "args";
    static final String JS_SEND_HTTP = "function vipHttpRequest(url, method, params, onload, onfail)" +
                                        "{" +
                                        "var args = 'url=' + url + '&method=' + method + '&args=' + JSON.stringify(params);" +
                                        "loadUrl('" + URL + "' + '?' + args, onload, onfail);" +
                                        "}";

    static final String SEND_HTTP = "sendHttp";
    /**
     * Anchored at the start and matches http or https, so only URLs that begin with the
     * placeholder host are rewritten.
     */
    static final String VIP_SCHEMA = "^https?://vip_server";
    static final Pattern PATTERN_VIP = Pattern.compile(VIP_SCHEMA);

    static final String VIP_SERVER = "vip_server";

    @Override
    public String injectJsOnPageStart() {
        return JS_SEND_HTTP;
    }

    @Override
    public String injectJsOnPageFinish() {
        return null;
    }

    @Override
    public boolean canHandle(String url) {
        return url.contains(URL);
    }

    @Override
    public WebResourceResponse getResponse(String url) {
        return new WebResourceResponse("application/json", WebConstants.UTF8, new VipInputStream(url, this));
    }

    @Override
    public InputStream process(String url) {
        ParsedVipUrl parsed = JsUtils.parseVipUrl(url);

        InputStream stream = null;
        // Any other action, or a null query result, yields a null stream.
        if (TextUtils.equals(parsed.action, SEND_HTTP)) {
            String ret = JsUtils.queryAsString(getProperUrl(parsed.args.get(ARG_URL)), parsed.args.get(ARGS_METHOD), parsed.args.get(ARG_ARGS), true);
            if (ret != null) {
                stream = JsUtils.toStream(ret);
            }
        }

        return stream;
    }

    private String getProperUrl(String oriUrl) {
        String url = oriUrl;
        Matcher m = PATTERN_VIP.matcher(url);
        if (m.find()) {
            url = oriUrl.replaceAll(VIP_SCHEMA, ServerManager.getServer(false, false));
        }
        return url;
    }


}
