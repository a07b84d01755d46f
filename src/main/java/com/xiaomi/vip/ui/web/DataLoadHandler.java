/*
 * Serves page script data requests synchronously. The injected loadVipData function takes its
 * first argument as the request type and loads a local URL under CALLBACK_URL with the rest as
 * JSON. process maps that path to a RequestType and calls loadVipData, which parks the calling
 * thread on a shared slot until onResponse fills it. Identical concurrent requests share one slot
 * and one fetch.
 */
package com.xiaomi.vip.ui.web;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.xiaomi.vip.model.webcache.WebConstants;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.MvLog;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class DataLoadHandler implements IUrlHandler, IJsCodeInterface, IResponseListener {

    static final String LOAD_DATA = "loadData";

    static final String CALLBACK_URL = "/xiaomi_vip/" + LOAD_DATA;

    static final String TAG = "DataLoadHandler";

    static final String LOAD_DATA_FUNC = "function loadVipData() {" +
                                            "var parsed = parseParams(arguments);" +
                                            "var type = parsed.methodArgs.splice(0, 1);" +
                                            "loadUrl('" + CALLBACK_URL + "/' + type + '?args=' + JSON.stringify(parsed.methodArgs), parsed.onload, parsed.onfail);" +
                                            "}";


    final IDataSource mDataSource;

    /**
     * Pending slots keyed by type name plus the args JSON; for example, USER_INFO with [1] gives
     * USER_INFO[1]. onResponse must rebuild exactly this key, or that response does not fill the
     * waiting slot.
     */
    ConcurrentHashMap<String, AtomicReference<String>> mRetMap = new ConcurrentHashMap<>();

    public DataLoadHandler(IDataSource src) {
        mDataSource = src;
    }

    @Override
    public String injectJsOnPageStart() {
        return LOAD_DATA_FUNC;
    }

    @Override
    public String injectJsOnPageFinish() {
        return null;
    }

    @Override
    public WebResourceResponse getResponse(String url) {
        return new WebResourceResponse("application/json", WebConstants.UTF8, new VipInputStream(url, this));
    }

    @Override
    public void onResponse(int type, ResponseData res) {
        switch (type) {
            case 3: {
                String key = res.req.type + JsonParser.toJson(res.req.args);
                // Removing the slot means the next identical request fetches again rather than
                // reusing an old value.
                AtomicReference<String> ret = mRetMap.remove(key);
                if (ret != null) {
                    ret.set(res.getJson());
                    JsUtils.notifyObject(ret);
                }
            }
        }
    }

    @Override
    public boolean canHandle(String url) {
        return url.contains(CALLBACK_URL);
    }

    @Override
    public InputStream process(String url) {
        ParsedVipUrl parsed = JsUtils.parseVipUrl(url);

        InputStream stream = null;
        if (TextUtils.equals(parsed.action, LOAD_DATA)) {
            // An unknown type name yields a null stream.
            RequestType type = JsUtils.getTypeByName(parsed.path);
            if (type != null) {
                stream = JsUtils.toStream(loadVipData(type, parsed.args.get("args")));
            }
        }

        return stream;
    }

    public String loadVipData(RequestType type, String strArgs) {
        MvLog.debug(TAG, "loadVipData, type = %s, strArgs = %s", type, strArgs);

        String key = type.name() + strArgs;
        AtomicReference<String> ret;
        // Two threads can both see no slot; putIfAbsent lets one win, and the loser adopts the
        // winner's slot and skips the fetch.
        boolean fetchData = (ret = mRetMap.get(key)) == null;
        if (ret == null) {
            ret = new AtomicReference<>();
            AtomicReference<String> prev = mRetMap.putIfAbsent(key, ret);
            if (prev != null) {
                fetchData = false;
                ret = prev;
            }
        }

        if (fetchData) {
            mDataSource.requestData(type.name(), JsUtils.convertArgs(null, strArgs));
        }

        // Blocks until onResponse sets the value and notifies this object.
        JsUtils.waitOnObject(ret);
        return ret.get();
    }

}
