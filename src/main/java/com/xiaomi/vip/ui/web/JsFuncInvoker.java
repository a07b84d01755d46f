package com.xiaomi.vip.ui.web;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xiaomi.vip.model.webcache.WebConstants;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.VipUtils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Invoke functions in JavaScript. The result comes back by a URL like
 * <code>/xiaomi_vip/jsFuncRet?func=functionName&funcDef=true&ret=xxx</code>.
 */
public class JsFuncInvoker implements IUrlHandler {
    static final String CALLBACK_URL = "/xiaomi_vip/jsFuncRet";
    static final String FUNC_NAME = "func";
    static final String FUNC_DEF = "funcDef";
    static final String RET_NAME = "ret";
    /**
     * JS code which is executed in web page.
     */
    static final String JS_FUNC_CALL =
            // name of the function to be invoked
            "(function(){var name = '%s';" +
                    // if the function is defined
                    "var isDefined = false;" +
                    // result of function call
                    "var result;" +
                    "if (typeof window[name] == 'function') {isDefined = true;" +
                    // call the function with arguments
                    "result = window[name](%s);" +
                    "} else {" +
                    "console.log('JS function ' + name + ' is not defined');}" +
                    // call back with function execution result
                    // - func = function_name
                    // - funcDef = boolean, is the function defined
                    // - ret = result of call (or json string)
                    "loadUrl('" +
                    CALLBACK_URL + "?" + FUNC_NAME +
                    "=' + name + '&" + FUNC_DEF + "=' + isDefined + '&" + RET_NAME + "=' + (typeof result != 'undefined' ? JSON.stringify(result) : ''), null, null, true);" +
                    "})();";

    /** URL intercepted when being loading, the function result and it's definition status should be in it. */
    static final String JS_FUNC_RET = "jsFuncRet";

    /**
     * The code executed when the call is back. <br>
     * 'name' is the function executed, 'isDefined' is it's definition status, 'result' is the function result.
     */
    static final String CALLBACK = "loadUrl('" +
            CALLBACK_URL + "?" + FUNC_NAME +
            "=' + name + '&" + FUNC_DEF + "=' + isDefined + '&" + RET_NAME + "=' + (typeof result != 'undefined' ? JSON.stringify(result) : ''), null, null, true);";

    /** function name -> listeners. */
    static final Map<String, Set<IJsFuncResultListener>> mCallMap = ContainerUtil.createMap(0);

    @Override
    public boolean canHandle(String url) {
        return url.indexOf(CALLBACK_URL) >= 0;
    }

    @Override
    public WebResourceResponse getResponse(String url) {
        return new WebResourceResponse("text/plain", WebConstants.UTF8, new VipInputStream(url, this));
    }

    @Override
    public InputStream process(String url) {
        handleFuncRet(url);
        return null;
    }

    private void handleFuncRet(String url) {
        ParsedVipUrl parsed = JsUtils.parseVipUrl(url);

        if (TextUtils.equals(parsed.action, JS_FUNC_RET)) {
            String funcName = parsed.args.get(FUNC_NAME);
            boolean isDefined = Boolean.valueOf(parsed.args.get(FUNC_DEF));
            String retValue = parsed.args.get(RET_NAME);

            notifyCallResult(funcName, isDefined, retValue);
        }
    }

    private synchronized void notifyCallResult(String funcName, boolean isDefined, String retValue) {
        Set<IJsFuncResultListener> set = mCallMap.remove(funcName);
        if (set != null) {
            if (!TextUtils.isEmpty(retValue)) {
                retValue = VipUtils.urlDecode(retValue);
            }
            final Object ret = convertStrValue(retValue);
            for (final IJsFuncResultListener listener : set) {
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onJsResult(isDefined, ret);
                    }
                });
            }
        }
    }

    /** call function which defined in web page. */
    public void callJsFuncForResult(WebView view, IJsFuncResultListener listener, String funcName, Object... args) {
        String js = buildJsFuncCall(funcName, args);
        recordCall(funcName, listener);
        JsUtils.runJs(view, js);
    }

    /** convert the returned string to a quoted string's content or a boolean. */
    private Object convertStrValue(String strValue) {
        if (strValue != null) {
            if (strValue.startsWith("\"") && strValue.endsWith("\"")) {
                return strValue.substring(1, strValue.length() - 1);
            } else if (TextUtils.equals(strValue, String.valueOf(true))
                    || TextUtils.equals(strValue, String.valueOf(false))) {
                return Boolean.valueOf(strValue);
            } else {
                // only string and boolean is supported now
                MvLog.warn(this, "JsFuncInvoker.doJsFuncCall, unsupported return value of %s", strValue);
            }
        }
        return null;
    }

    private synchronized void recordCall(String funcName, IJsFuncResultListener listener) {
        if (listener != null) {
            Set<IJsFuncResultListener> set = mCallMap.get(funcName);
            if (set == null) {
                set = new HashSet<>();
                mCallMap.put(funcName, set);
            }
            set.add(listener);
        }
    }

    /** build Javascript function call statement, which will be evaluated in web page. */
    private String buildJsFuncCall(String funcName, Object... args) {
        StringBuilder jsArgs = new StringBuilder();
        final int initLength = jsArgs.length();

        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg != null) {
                String argJs = null;
                if (VipUtils.isBuiltIn(arg.getClass())) {
                    if (arg.getClass().equals(String.class)) {
                        String str = (String) arg;
                        if (JsonParser.isJsonValid(str)) {
                            argJs = str;
                        } else {
                            argJs = JsonParser.toJson(str);
                        }
                    } else {
                        argJs = String.valueOf(arg);
                    }
                } else if (VipUtils.isProtocol(arg) || arg.getClass().isArray()) {
                    argJs = JsonParser.toJson(arg);
                } else {
                    MvLog.warn(this, "buildJsFuncCall, unsupport arguments, arg = %s", arg);
                }

                if (!TextUtils.isEmpty(argJs)) {
                    if (jsArgs.length() > initLength) {
                        jsArgs.append(",");
                    }
                    jsArgs.append(argJs);
                }
            }
        }

        return VipUtils.formatEnglish(JS_FUNC_CALL, funcName, jsArgs);
    }
}
