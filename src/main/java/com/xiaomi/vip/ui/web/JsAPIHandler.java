/*
 * Bridges page JavaScript to Java API providers. Registered providers are stored by function name.
 * injectJsOnPageStart emits a XiaomiVipApp object with one stub per name, and each stub loads a
 * '/xiaomi_vip/call/<name>?args=<json>' URL. canHandle recognizes those URLs and getResponse wraps
 * them in a JSON response stream. process parses the URL, looks up the provider by its path
 * segment and returns whatever stream that provider produces. Providers that also implement
 * IJsCodeInterface add extra script at page start and page finish, so addAPIProvider must run
 * before the page loads for its names to appear in the stubs.
 */
package com.xiaomi.vip.ui.web;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.xiaomi.vip.model.webcache.WebConstants;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.VipUtils;

import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/** 处理 js api 调用. e.g. '/xiaomi_vip/call/path/to/api?args=["a","b"]'. */
public class JsAPIHandler implements IUrlHandler, IJsCodeInterface {
    static final String TAG = "JsAPIHandler";

    static final String KEYWORD = "/xiaomi_vip/call";
    static final String VIP_CALL = "call";

    // both '%s' are replaced with the api func name, such as
    // XiaomiVipApp['downloads'] = createAPI('/xiaomi_vip/call', 'downloads');
    static final String JS_API_TEMPLATE = "XiaomiVipApp['%s'] = createAPI('/xiaomi_vip/call', '%s');";

    // name -> delegate
    private final ConcurrentHashMap<String, ProviderDelegate> mProviders = new ConcurrentHashMap<>();
    // delegates which have javascript to inject
    private final CopyOnWriteArraySet<ProviderDelegate> mJsProviders = new CopyOnWriteArraySet<>();

    @Override
    public boolean canHandle(String url) {
        // This is a plain substring test, so the keyword may appear anywhere in the URL, including
        // after a host or inside a query.
        return url.contains(KEYWORD);
    }

    @Override
    public WebResourceResponse getResponse(String url) {
        return new WebResourceResponse("application/json", WebConstants.UTF8, new VipInputStream(url, this));
    }

    /**
     * call method on the JavaObject which implemented the function.
     */
    @Override
    public InputStream process(String url) {
        InputStream stream = null;
        // For '/xiaomi_vip/call/downloads?args=["a"]' this yields action 'call', path 'downloads'
        // and an args map holding '["a"]' under 'args'. A URL without the vip prefix yields null.
        ParsedVipUrl parsed = JsUtils.parseVipUrl(url);
        MvLog.debug(TAG, "JsAPIHandler.process, url = %s, parsed = %s", url, parsed);

        if (parsed != null && TextUtils.equals(parsed.action, VIP_CALL)) {
            String argsArray = parsed.args.get(JsUtils.ARGS_NAME);
            JSONArray args = JsUtils.arrayFromString(argsArray);
            // The path is the function name under which addAPIProvider stored the delegate, so
            // everything after the first slash must match a registered name exactly. A null args
            // array, from missing or malformed JSON, is passed on as is.
            ProviderDelegate delegate = parsed.path != null ? mProviders.get(parsed.path) : null;
            if (delegate != null && delegate.isAvailable()) {
                stream = delegate.invokeAPI(parsed.path, args);
            }
        }
        // The result is null whenever the action is not 'call', the name is unknown or the
        // delegate reports itself unavailable.
        return stream;
    }

    // '%s' will be replaced with the api funcs built from JS_API_TEMPLATE
    private static final String JS_CODE =
            "function createAPI(url, name) {" +
                    "var apiUrl = url;" +
                    "var funcName = name;" +
                    "return function(){" +
                    "var parsed = parseParams(arguments);" +
                    "loadUrl(apiUrl + '/' + funcName + (parsed.methodArgs ? '?args=' + JSON.stringify(parsed.methodArgs) : ''), parsed.onload, parsed.onfail);" +
                    "};" +
                    "}" +
                    "console.log(\"XiaomiVipApp initializing...\");" +
                    "var XiaomiVipApp = {};" +
                    "%s" +
                    "console.log('XiaomiVipApp initialized');";

    @Override
    public String injectJsOnPageStart() {
        StringBuilder builder = new StringBuilder();

        // The key set is a live view of the concurrent map, so names registered during this loop
        // may or may not appear.
        for (String key : getFuncNameSet()) {
            builder.append(VipUtils.formatEnglish(JS_API_TEMPLATE, key, key));
        }
        String jsCode = VipUtils.formatEnglish(JS_CODE, builder);

        // Provider page-start script follows the stub definitions, so it can already reference
        // XiaomiVipApp entries.
        return jsCode + getPageStartJs();
    }

    @Override
    public String injectJsOnPageFinish() {
        StringBuilder js = new StringBuilder();
        for (ProviderDelegate provider : mJsProviders) {
            js.append(provider.getPageFinishJs());
        }
        return js.toString();
    }

    public String getPageStartJs() {
        StringBuilder js = new StringBuilder();
        for (ProviderDelegate provider : mJsProviders) {
            js.append(provider.getPageStartJs());
        }
        return js.toString();
    }

    /**
     * add an object to the handler, it can be a plugin or other providers of APIs.
     */
    public void addAPIProvider(Object provider) {
        ProviderDelegate delegate = new ProviderDelegate(provider);

        if (provider instanceof IJsCodeInterface) {
            // Membership is decided by the raw provider's type, not by the delegate's type.
            mJsProviders.add(delegate);
        }
        Set<String> funcSet = delegate.getFuncNameSet();
        for (String func : funcSet) {
            // A name that is already registered is silently taken over by the newest provider. All
            // names of one provider share one delegate instance.
            mProviders.put(func, delegate);
        }
    }

    /** get names of all JS APIs. */
    public Set<String> getFuncNameSet() {
        return mProviders.keySet();
    }

}
