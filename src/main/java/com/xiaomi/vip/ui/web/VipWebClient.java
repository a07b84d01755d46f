/*
 * Serves a VIP WebView: it rewrites and answers requests itself, injects page-start and
 * page-finish JavaScript, and drives the loading indicator. Each request URL is decoded and
 * converted, then answered from the main page (with the start script merged in) or bundled assets,
 * then the registered IUrlHandlers, then WebCacheManager, else the default loader. When a new URL
 * finishes loading, the finish snippets run and isInitCompleted is polled every DELAY ms until the
 * page reports done, which hides the progress indicator. Handlers that also implement
 * IJsCodeInterface supply the injected snippets; mJsInvoker performs the JS function calls.
 */
package com.xiaomi.vip.ui.web;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.model.webcache.CacheFileLoader;
import com.xiaomi.vip.model.webcache.WebCacheManager;
import com.xiaomi.vip.model.webcache.WebConstants;
import com.xiaomi.vip.model.webcache.WebContentDownloader;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.webkit.WebViewClient;

// 负责对具体vip页面执行一些js代码，观察这些js代码的返回值判断当前页面是否初始化完毕
public class VipWebClient extends WebViewClient {
    /**
     * Added first in the constructor; CopyOnWriteArraySet iterates in insertion order, so it is
     * consulted before later handlers.
     */
    final JsFuncInvoker mJsInvoker = new JsFuncInvoker();
    final CopyOnWriteArraySet<IUrlHandler> mHandlers = new CopyOnWriteArraySet<>();
    boolean mEnableCache = true;
    /**
     * Held softly so the client does not keep the activity alive; getActivity() may return null.
     */
    final SoftReference<WebViewActivity> mAct;
    /**
     * URL the finish-time init last ran on, used to run it once per page.
     */
    String mFinishedPage;
    /**
     * Read by interceptHtml on the WebView's request thread; setUrl must run before loading, since
     * a null value throws there and the request falls back to default handling.
     */
    volatile String mUrl;

    public VipWebClient(WebViewActivity act) {
        mAct = new SoftReference<>(act);
        mHandlers.add(mJsInvoker);
    }

    public void enableCache(boolean enable) {
        mEnableCache = enable;
    }

    public void addUrlHandler(IUrlHandler handler) {
        mHandlers.add(handler);
    }

    /**
     * Calls a page JS function and reports the result or a timeout. When the JS answers, the
     * wrapper notifies the waiter on view. If waitOnObject returns 1 (timed out), the listener
     * gets (false, null). The listener is called at most once; a late result is dropped.
     */
    public void invokeJsFuncInTime(final WebView view, final IJsFuncResultListener listener,
            final long timeout,
            final String funcName, final Object... args) {
        // With no listener nothing happens, not even the JS call.
        if (listener != null) {
            // Shared by the result and timeout paths; whichever sets it first delivers.
            final AtomicBoolean done = new AtomicBoolean(false);
            IJsFuncResultListener wrap = new IJsFuncResultListener() {
                @Override
                public void onJsResult(boolean funcDefined, Object result) {
                    // Wakes the background waiter so it stops before the timeout.
                    JsUtils.notifyObject(view);
                    if (done.compareAndSet(false, true)) {
                        listener.onJsResult(funcDefined, result);
                    }
                }
            };
            invokeJsFunction(view, wrap, funcName, args);
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Blocks a background thread on view until notified or timeout ms pass; only a
                    // return of 1 triggers the failure path.
                    int ret = JsUtils.waitOnObject(view, timeout);
                    if (ret == 1) { // 超时后，Web端未执行完毕，直接调失败回调函数
                        RunnableHelper.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (done.compareAndSet(false, true)) {
                                    listener.onJsResult(false, null);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void invokeJsFunction(WebView view, IJsFuncResultListener listener,
            String funcName, Object... args) {
        mJsInvoker.callJsFuncForResult(view, listener, funcName, args);
    }

    public WebViewActivity getActivity() {
        return mAct != null ? mAct.get() : null;
    }

    static final String TAG = "WebClient";

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
        // Starts as the raw URL so the log has a value if processUrl throws; once it succeeds, the
        // fallback super call receives the converted URL.
        String url = requestUrl;
        WebResourceResponse ret;
        try {
            // 解码并转换url，以便后续的拦截处理
            url = processUrl(requestUrl);

            // First non-null response wins, in the order page or asset, handlers, cache.
            ret = interceptHtml(url);
            if (ret == null) {
                ret = interceptRequest(view, url);
            }
            if (ret != null) {
                return ret;
            }
        } catch (Exception e) {
            MvLog.warn(TAG, "shouldInterceptRequest has exception, url = %s, %s", url, e);
        }

        ret = super.shouldInterceptRequest(view, url);

        return ret;
    }

    private String processUrl(String requestUrl) {
        String url = VipUtils.urlDecode(requestUrl);

        String convertUrl = UrlConverter.convertUrl(url);
        if (convertUrl == null) {
            convertUrl = url;
        }

        return convertUrl;
    }

    /**
     * Failures are logged and yield null, so the default loader takes the request instead of it
     * failing.
     */
    private WebResourceResponse interceptRequest(WebView view, String url) {
        WebResourceResponse res = null;
        try {
            res = responseByHandlers(url);
            if (res == null) {
                res = responseByCacheManager(view, url);
            }
        } catch (Exception e) {
            MvLog.error(TAG, "interceptRequest failed, url = %s, %s", url, e);
        }
        return res;
    }

    /**
     * Shared by start and finish injection: baseJs first, then each IJsCodeInterface handler's
     * snippet picked by jsGotter in handler order, empty ones skipped, line breaks passed through
     * JsUtils.replaceLineBreak.
     */
    private String getInjectJs(String baseJs, IJsGettor jsGotter) {
        StringBuilder jsCode = new StringBuilder(baseJs);
        for (IUrlHandler handler : mHandlers) {
            if (handler instanceof IJsCodeInterface) {
                String startJs = jsGotter.getJs((IJsCodeInterface) handler);
                if (StringUtils.hasData(startJs)) {
                    jsCode.append(JsUtils.replaceLineBreak(startJs));
                }
            }
        }
        return jsCode.toString();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MvLog.debug(TAG, "VipWebClient.onPageStarted, url = %s", url);
        WebViewActivity act = getActivity();
        if (act != null) {
            act.showProgress(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        MvLog.debug(TAG, "VipWebClient.onPageFinished, url = %s, mFinishedPage = %s",
                url, mFinishedPage);

        // 同一页面只在首次加载完成时执行初始化js
        if (isPageFirstFinish(view, url, mFinishedPage)) {
            MvLog.debug(TAG, "VipWebClient.onPageFinished, url = %s, initJsCode, version %d",
                    url, 1);
            // Recorded before injecting, so another onPageFinished for the same URL skips the
            // whole block.
            mFinishedPage = url;
            JsUtils.runJs(view, getInjectJs("", new IJsGettor() {
                @Override
                public String getJs(IJsCodeInterface jsProvider) {
                    return jsProvider.injectJsOnPageFinish();
                }
            }));
            // Polling starts here; the snippet below then calls window.initTaskPage only if the
            // page defines it and isDataReady is absent or returns truthy, else it logs to the
            // console.
            completeInit(view);

            JsUtils.runJs(view, "(function(){if (window.initTaskPage && (!window.isDataReady || window.isDataReady())) {" +
                    "window.initTaskPage();} else {" +
                    "console.log('typeof initTaskPage is ' + (typeof window.initTaskPage) + ', isDataReady = ' + (typeof window.isDataReady));" +
                    "}})();");
        }
    }

    private boolean isPageFirstFinish(final WebView view, String url, String check) {
        // For example, finishing a.html twice runs init once, but a.html, b.html, a.html runs it
        // three times because mFinishedPage changes each time.
        return !(JsUtils.isBlank(view) || JsUtils.isBlank(url)) && !TextUtils.equals(check, url);
    }

    private WebResourceResponse responseByHandlers(String url) {
        WebResourceResponse response = null;
        for (IUrlHandler handler : mHandlers) {
            // The first handler whose canHandle accepts decides; if its getResponse returns null
            // no later handler is tried and the cache manager gets the URL.
            if (handler.canHandle(url)) {
                response = handler.getResponse(url);
                break;
            }
        }
        return response;
    }

    private WebResourceResponse responseByCacheManager(WebView view, String url) {
        String mimeType = WebCacheManager.checkUrlType(url);
        // Only URLs with a mime type from checkUrlType are looked up; others load normally.
        return !TextUtils.isEmpty(mimeType) ?
                WebCacheManager.getResource(view, url, mimeType, mEnableCache) : null;
    }

    private void completeInit(final WebView view) {
        // Each answer that isInitCompleted rejects reschedules the same listener DELAY ms later on
        // the UI thread, with no attempt limit.
        IJsFuncResultListener listener = new IJsFuncResultListener() {
            @Override
            public void onJsResult(boolean funcDefined, Object result) {
                if (isInitCompleted(funcDefined, result)) {
                    onInitCompleted();
                } else {
                    final IJsFuncResultListener self = this;
                    RunnableHelper.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            invokeJsFunction(view, self, IS_INIT_COMPLETED);
                        }
                    }, DELAY);
                }
            }
        };
        invokeJsFunction(view, listener, IS_INIT_COMPLETED);
    }

    private boolean isInitCompleted(boolean funcDefined, Object result) {
        boolean completed = true; // 页面未定义该函数或未返回布尔值时，认为已完成
        // For example, Boolean.FALSE from a defined function keeps polling, while a string "false"
        // or an undefined function ends it.
        if (funcDefined && result instanceof Boolean) {
            completed = (Boolean) result;
        }
        return completed;
    }

    private void onInitCompleted() {
        WebViewActivity act = getActivity();
        // If canHideProgress refuses, the indicator stays, though polling has already stopped.
        if (act != null && act.canHideProgress()) {
            act.showProgress(false);
        }
    }

    private WebResourceResponse interceptHtml(String url) {
        String mimeType = WebCacheManager.checkUrlType(url);
        boolean isPageUrl = mUrl.toLowerCase().contains(url.toLowerCase());
        boolean isAsset = url.startsWith("http://vip_assets/");
        InputStream is = null;
        WebResourceResponse ret = null;
        if (StringUtils.hasData(mimeType) && (isPageUrl || isAsset)) {
            // A URL that is both page and asset takes the page branch, which reads the asset
            // content.
            if (isPageUrl) {
                String content = getPageContent(url, mimeType, isAsset);
                content = mergeWithStartJs(content);
                is = JsUtils.toStream(content);
            } else if (url.startsWith("http://vip_assets/")) {
                is = new CacheFileLoader(getAssetPath(url), true);
            }

            if (is != null) {
                ret = new WebResourceResponse(mimeType, WebConstants.UTF8, is);
            }
        }
        return ret;
    }

    private String getAssetPath(String url) {
        return VipUtils.removeQueryString(url.substring("http://vip_assets/".length()));
    }

    private String getPageContent(String url, String mimeType, boolean isAsset) {
        InputStream is;
        if (isAsset) {
            is = FileUtils.getAssetContent(getAssetPath(url));
        } else {
            // Non-asset pages come from the web cache first; on a miss a WebContentDownloader for
            // the same URL and path is read instead, and the stream is read fully into a String.
            String path = WebCacheManager.getPathFromUrl(MiVipAppDelegate.getApp(), url);
            is = WebCacheManager.getCacheFile(url, path, mimeType, mEnableCache);
            if (is == null) {
                is = new WebContentDownloader(null, url, path);
            }
        }
        return FileUtils.streamToString(is);
    }

    private String getStartJs() {
        IJsGettor js = new IJsGettor() {
            @Override
            public String getJs(IJsCodeInterface jsProvider) {
                return jsProvider.injectJsOnPageStart();
            }
        };
        // One script tag holding INIT_FUNC followed by each handler's page-start snippet.
        return VipUtils.formatEnglish(SCRIPT_WRAPPER, getInjectJs(INIT_FUNC, js));
    }

    private String mergeWithStartJs(String content) {
        // For <html><body class=x>hi, bodyStart is 6 and the next '>' is at 19, so end is 20 and
        // the script lands before hi. A body at index 0 or absent leaves content unchanged; with
        // no '>' after it, end is 0 and the script is prepended.
        int bodyStart = content.indexOf(BODY);
        if (bodyStart > 0) {
            int end = content.indexOf(TAG_END, bodyStart) + 1;
            StringBuilder sb = new StringBuilder(content.substring(0, end)); // <body ..>
            sb.append(getStartJs()).append(content.substring(end));
            content = sb.toString();
        }
        return content;
    }

    static final String CONVERT_URL =
            "var HTTP = 'http://';" +
                    "if (url.indexOf('http://') == 0) {" +
                    "url = '" + UrlConverter.getURLDecorator("http") + "' + url.substring(HTTP.length);" +
                    "}";

    // 页面开始时注入的基础js，提供loadUrl和parseParams函数
    static final String INIT_FUNC =
            "function loadUrl(url, onload, onfail, isText) {" + CONVERT_URL +
                    "if (!window.location.host) {" +
                    "url = url[0] == '/' ? 'http:/'  + url : 'http://' + url;" +
                    "}" +
                    "var xhr = new XMLHttpRequest();" +
                    "xhr.responseType = isText ? '' : 'json';" +
                    "console.log('loadUrl, url = ' + url + ', onload = ' + (typeof onload)" +
                    " + ', onfail = ' + (typeof onfail) + ', isText = ' + isText);" +
                    "xhr.onreadystatechange = function() {" +
                    "if (xhr.readyState == 4) {" +
                    "var result = isText ? xhr.responseText : xhr.response;" +
                    "var type = typeof result;" +
                    "if (xhr.status == 200) {" +
                    "var res = !isText && type == 'string' ? JSON.parse(result) : result;" +
                    "if (typeof onload == 'function') {" +
                    "onload(res, isText, type);" +
                    "}" +
                    "} else if (typeof onfail == 'function') {" +
                    "onfail(xhr.status);" +
                    "}" +
                    "}};" +
                    "xhr.open('GET', url, true);" +
                    "xhr.send();" +
                    "}" +
                    "function parseParams(funcArgs){" +
                    "var args = Array.prototype.slice.call(funcArgs, 0);" +
                    "var ret = {methodArgs:null,onload:null,onfail:null};" +
                    "if(args.length > 0){" +
                    "var callbackArray = [];" +
                    "var i = args.length - 1;" +
                    "var j = 0;" +
                    "for (; i >= 0; i--) {" +
                    "if (args[i] && typeof args[i]['call'] == 'function') {" +
                    "callbackArray[j] = args[i];" +
                    "j++;" +
                    "} else{" +
                    "if(typeof args[i] == 'undefined' || typeof args[i] == 'null'){" +
                    "j++;" +
                    "}else{" +
                    "break;" +
                    "}" +
                    "}" +
                    "}" +
                    "if (callbackArray.length == 1) {" +
                    "ret.onload = callbackArray[0];" +
                    "} else if (callbackArray.length > 1) {" +
                    "ret.onfail = callbackArray[0];" +
                    "ret.onload = callbackArray[1];" +
                    "}" +
                    "ret.methodArgs = j > 0 ? args.slice(0, j * -1) : args;" +
                    "}" +
                    "return ret;" +
                    "}";

    /**
     * Chooses which snippet a provider contributes, so getInjectJs serves both injection points.
     */
    interface IJsGettor {
        String getJs(IJsCodeInterface jsProvider);
    }

    /**
     * Format for getStartJs; BODY and TAG_END locate the insertion point in mergeWithStartJs.
     */
    static final String SCRIPT_WRAPPER = "<script type=\"text/javascript\">%s</script>";
    static final String BODY = "<body";
    static final String TAG_END = ">";
    static final String JS_INIT =
            "(function(){" +
                    "if (window.initTaskPage && (!window.isDataReady || window.isDataReady())) {" +
                    "window.initTaskPage();" +
                    "} else {" +
                    "console.log('typeof initTaskPage is ' + (typeof window.initTaskPage) + ', isDataReady = ' + (typeof window.isDataReady));" +
                    "}" +
                    "})();";
    /**
     * Page function polled by completeInit; DELAY is the pause in ms between polls.
     */
    static final String IS_INIT_COMPLETED = "isInitCompleted";
    static final long DELAY = 500;
}
