/*
 * Static helpers behind the web page bridge: running JavaScript in a WebView on the UI thread,
 * splitting /xiaomi_vip/ URLs into action, path and query arguments, and blocking waits with a
 * timeout on an object's monitor. It also turns JSON argument arrays into Java argument lists for
 * reflective method calls, and performs HTTP requests on behalf of page scripts. waitOnObject and
 * notifyObject are used as a pair: one thread waits on an object and another wakes it with the
 * same object. The class holds no mutable state, only constants.
 */
package com.xiaomi.vip.ui.web;

import android.text.TextUtils;
import android.webkit.WebView;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.ServerManager;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestBuilder;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.AuthHttpRequest;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.VipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsUtils {
    static final String TAG = "JsUtils";

    static final String VIP_SCHEME = "/xiaomi_vip/";
    /**
     * Group 1 is the action path after the scheme, and group 2 is everything after an optional
     * '?'. For example, ".../xiaomi_vip/jsFuncRet?func=a&ret=1" gives group 1 "jsFuncRet" and
     * group 2 "func=a&ret=1".
     */
    static final Pattern VIP_PATTERN = Pattern.compile(VIP_SCHEME + "([0-9a-zA-Z./_-]+)\\??(.*)$");

    /**
     * PATH and ARGS are the group indexes of VIP_PATTERN.
     */
    static final int PATH = 1;
    static final int ARGS = 2;
    static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    static final String ARGS_NAME = "args";

    // sub string of a breakline
    static final String CHAR_RETURN = "\r";
    static final String CHAR_NEW_LINE = "\n";
    /**
     * The character class matches a run of one or more CR/LF characters, so "a\r\nb" and "a\n\nb"
     * both become "a<br>b".
     */
    static final String LINKBREAK = "[" + CHAR_RETURN + CHAR_NEW_LINE + "]+";
    static final String TAG_BR = "<br>";

    static final String ASSET_SCHEME = "file:///android_asset/";

    static final String BLANK_PAGE = "about:blank";
    static final String SINGLE_Q = "'";

    private JsUtils() {
    }

    /**
     * Codes returned by waitOnObject.
     */
    public interface WaitResult {
        /** nothing was waited on: no object or no timeout given */
        int NO_WAIT = -1;
        int NOTIFIED = 0;
        int TIMEOUT = 1;
    }

    /** for web page, run JS code asynchronously. */
    public static void runJs(final WebView view, final String js) {
        if (view == null || TextUtils.isEmpty(js)) {
            return;
        }
        // loadUrl is only called on the main thread; from any other thread it is posted there, so
        // this method can return before the script has run.
        if (VipUtils.isInMainThread()) {
            view.loadUrl("javascript: " + js);
        } else {
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript: " + js);
                }
            });
        }
    }

    public static String replaceLineBreak(String text) {
        if (!TextUtils.isEmpty(text)) {
            // The replaceAll regex only runs when the text actually contains a line break.
            int n = text.indexOf(CHAR_NEW_LINE);
            int r = text.indexOf(CHAR_RETURN);
            if (n >= 0 || r >= 0) {
                text = text.replaceAll(LINKBREAK, TAG_BR);
            }
        }
        return text;
    }

    /** parse URL to extract service and query parameters */
    public static ParsedVipUrl parseVipUrl(String url) {
        Matcher matcher = VIP_PATTERN.matcher(url);
        ParsedVipUrl parsed = null;

        // find() rather than matches() lets the scheme appear anywhere in the URL, for instance
        // after a host. When nothing matches, the method returns null and callers have to handle
        // that.
        if (matcher.find()) {
            parsed = new ParsedVipUrl();
            String actionPath = matcher.group(PATH);
            // On Android File.separator is "/", so "marketing/hello" splits at index 9.
            int index = actionPath.indexOf(File.separator);
            // action is the first segment, e.g. marketing in marketing/hello
            parsed.action = index == -1 ? actionPath : actionPath.substring(0, index);
            // path is the rest, e.g. hello in marketing/hello
            if (index > 0) {
                parsed.path = actionPath.substring(index + 1);
            }

            // Group 2 may be an empty string when the URL has no query.
            IntentParser.parseUrlArgs(matcher.group(ARGS), parsed.args);
        }

        return parsed;
    }

    public static void notifyObject(Object obj) {
        // The monitor must be held to call notifyAll; otherwise it throws
        // IllegalMonitorStateException.
        synchronized (obj) {
            obj.notifyAll();
        }
    }

    public static int waitOnObject(Object obj) {
        return waitOnObject(obj, DEFAULT_TIMEOUT);
    }

    /**
     * Returns NO_WAIT for a null object or a timeout of zero or less. Any return from wait() ends
     * the loop. An interrupt recomputes the elapsed time and waits only for what remains: with a
     * 10000 ms timeout, an interrupt at 4000 ms leads to a 6000 ms wait. A notifyObject call made
     * before this wait starts is not remembered, so the waiter then runs to the full timeout.
     */
    public static int waitOnObject(Object obj, final long timeout) {
        int result = WaitResult.NO_WAIT;

        if (obj != null && timeout > 0) {
            result = WaitResult.NOTIFIED;

            long begin = System.currentTimeMillis();
            synchronized (obj) {
                for (long elapsedTime = 0; elapsedTime < timeout; ) {
                    long remainingTime = timeout - elapsedTime;
                    try {
                        obj.wait(remainingTime);
                        break;
                    } catch (InterruptedException e) {
                        MvLog.info(TAG, "waiting on %s is interrupted, %s", obj, e);
                        elapsedTime = System.currentTimeMillis() - begin;
                    }
                }
            }
            long elapsed = System.currentTimeMillis() - begin;
            // The timeout is judged by total elapsed time, so a notify that lands right at the
            // limit still reports TIMEOUT.
            if (elapsed >= timeout) {
                result = WaitResult.TIMEOUT;
                MvLog.warn(TAG, "waiting on %s is timeout, elapsed time = %dms", obj, elapsed);
            }
        }

        return result;
    }

    /**
     * Matches enum names without regard to case, so "task_detail" gives TASK_DETAIL. Empty or
     * unknown names give null.
     */
    public static RequestType getTypeByName(String type) {
        if (!TextUtils.isEmpty(type)) {
            for (RequestType requestType : RequestType.values()) {
                if (TextUtils.equals(requestType.name().toLowerCase(Locale.ROOT), type.toLowerCase(Locale.ROOT))) {
                    return requestType;
                }
            }
        }
        return null;
    }

    public static JSONArray arrayFromString(String strArray) {
        JSONArray args = null;
        try {
            // Any parse failure is logged and yields null instead of an exception.
            args = new JSONArray(strArray);
        } catch (Exception e) {
            MvLog.warn(JsUtils.TAG, "failed to convert args, url = %s, %s", strArray, e);
        }
        return args;
    }

    public static InputStream toStream(String data) {
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android. Empty or
        // null data gives a null stream.
        return !TextUtils.isEmpty(data) ? new ByteArrayInputStream(data.getBytes()) : null;
    }

    public static <T> T getValue(JSONArray array, int index, Class clz) {
        Object value = null;
        try {
            // Failures are logged and produce null. The cast to T is unchecked.
            value = JsonParser.getValue(array, index, clz);
        } catch (Exception e) {
            MvLog.warn(JsUtils.TAG, "fail to get value (%s), index = %d, class = %s, array = %s", e, index, clz, array);
        }
        return (T) value;
    }

    public static boolean isBlank(WebView view) {
        // getUrl() can be null before anything has loaded, and that is treated as blank.
        return isBlank(view.getUrl());
    }

    public static boolean isBlank(String url) {
        return TextUtils.isEmpty(url) || BLANK_PAGE.equals(url);
    }

    public static boolean typeForTaskInfo(RequestType type) {
        return type == RequestType.TASK_DETAIL
                || type == RequestType.TASKS_OF_GROUP
                || type == RequestType.CLASSIFIED_TASK;
    }

    public static Object[] convertArgs(Method func, String strArgs) {
        Object[] result = null;
        try {
            // arrayFromString returns null on bad JSON, and the overload below maps null to an
            // empty array. So malformed args produce zero arguments, not a null result.
            result = JsUtils.convertArgs(func, JsUtils.arrayFromString(strArgs));
        } catch (JSONException e) {
            MvLog.warn(TAG, "convertArgs failed, func = %s, strArgs = %s, %s", func, strArgs, e);
        }

        return result;
    }

    public static Object[] convertArgs(final Method func, final JSONArray argsJson) throws JSONException {
        Object[] args;
        // Null or empty JSON input gives a zero-length array, which is never passed through
        // varargs adjustment.
        if (argsJson == null || argsJson.length() == 0) {
            args = new Object[0];
        } else {
            args = new Object[argsJson.length()];
            for (int i = 0; i < argsJson.length(); i++) {
                args[i] = argsJson.get(i);
            }

            // adjust args array because functions with key word 'vararg'
            if (func != null) {
                args = adjustArgsArray(func, args);
            }
        }

        return args;
    }

    /**
     * When the method's last parameter type is Object[], the leading arguments are kept in place
     * and all trailing ones are packed into a single array. For (String, Object[]), ["a",1,2]
     * becomes ["a",[1,2]], and ["a"] becomes ["a",[]] because copyOfRange with from equal to
     * length gives an empty array.
     */
    private static Object[] adjustArgsArray(final Method func, Object[] args) {
        // adjust args array because functions with key word 'vararg'
        final Class[] typeArray = func.getParameterTypes();
        if (!ContainerUtil.isEmpty(typeArray)) {
            final int lastIndex = typeArray.length - 1;
            Class lastType = typeArray[lastIndex];

            if (typeArray.length > 0 && lastType.equals(Object[].class)) {
                Object[] newArgs = new Object[typeArray.length];

                for (int i = 0; i < lastIndex; i++) {
                    newArgs[i] = args[i];
                }

                newArgs[newArgs.length - 1] = Arrays.copyOfRange(args, lastIndex, args.length);

                args = newArgs;
            }
        }
        return args;
    }

    /**
     * js must be reserved by developer. 必须留着
     */
    public static String queryAsString(String url, String method, String argsJson) {
        return queryAsString(url, method, argsJson, true);
    }

    /**
     * argsJson must be a JSON object if it is given. If it fails to parse, no request is sent and
     * null is returned. Request failures are logged, shown as a toast when promptError is true,
     * and also yield null.
     */
    public static String queryAsString(String url, String method, String argsJson, boolean promptError) {
        String result;
        MvLog.info(TAG, "(called by JS)send http %s %s %s", url, method, argsJson);
        Map<String, String> args = ContainerUtil.createMap(0);

        // An empty argsJson skips parsing, so only the additional parameters are sent.
        if (!TextUtils.isEmpty(argsJson) && !parseArguments(argsJson, args)) {
            MvLog.warn(TAG, "parse arguments failed, url = %s, method = %s", url, method);
            result = null;
        } else {
            EasyMap<String, String> params = new EasyMap<>();
            params.putAll(args);
            params = RequestBuilder.addAdditionalParams(params);

            // The security key is only requested for URLs that ServerManager recognises as its own
            // servers.
            boolean needSecurityKey = ServerManager.isServerUrl(url);
            AuthHttpRequest req = new AuthHttpRequest(method, needSecurityKey, params);
            result = null;
            try {
                result = req.queryAsString(url);
            } catch (Exception e) {
                String log = MiVipAppDelegate.getApp().getString(R.string.request_failed, url, e);
                MvLog.warn(TAG, log);
                if (promptError) {
                    ToastUtil.show(log);
                }
            }
        }

        return result;
    }

    private static boolean parseArguments(String argsJson, Map<String, String> args) {
        boolean success = true;
        try {
            // If the text is not a JSON object, the constructor throws before anything is put, so
            // the map stays unchanged.
            JSONObject jsonObject = new JSONObject(argsJson);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!TextUtils.isEmpty(key)) {
                    // optString turns each value into its string form, so {"page":2} stores "page"
                    // as "2". Entries with empty keys are dropped.
                    args.put(key, jsonObject.optString(key));
                }
            }
        } catch (JSONException e) {
            success = false;
            MvLog.debug(TAG, "failed to parse argument json for sendHttp, argsJson = %s, %s", argsJson, e);
        }
        return success;
    }
}
