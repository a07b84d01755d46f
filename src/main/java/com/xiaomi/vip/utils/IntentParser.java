package com.xiaomi.vip.utils;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 此类用于解析Intent, 获取Intent中Extra参数,及URL中参数.
 */
public class IntentParser {

    public static final String ACTION_INDEX_PAGE = "com.xiaomi.vip.action.VIP_INDEX_PAGE";
    public static final String ACTION_TARGET_LIST = "com.xiaomi.vip.action.VIP_TASK_LIST";
    public static final String ACTION_GROUP_TASKS_LIST = "com.xiaomi.vip.action.VIP_GROUP_TASKS";
    public static final String ACTION_TASK_DETAIL = "com.xiaomi.vip.action.VIP_TASK_DETAIL";

    public static final int INVALID_LONG_VALUE = 0;
    static final String TAG = "IntentParser";
    /**
     * A regex to parse and get arguments from the input string which is the full
     * URL string (with argument strings at the tail) or argument strings. This
     * regex will match following parts:
     * <p/>
     * <pre>
     * ([0-9a-zA-Z_-]+) =  ([^&]*)
     *  name                value
     * </pre>
     */
    static final Pattern ARGS_PATTERN = Pattern
            .compile("([0-9a-zA-Z_-]+)=([^&]*)");
    static final int NAME = 1;
    static final int VALUE = 2;

    /**
     * @param intent
     * @param name   注意：intent extra key is case sensitive
     * @return
     */
    public static long getLongParam(Intent intent, String name) {
        // 0 doubles as "not found", so a real value of 0 can't be told apart from a missing one.
        long ret = 0;
        if (intent == null || ContainerUtil.isEmpty(name)) {
            return ret;
        }
        String value = "";
        try {
            // 避免 name 不存在时process 挂掉, StringExtra会有exception,此时
            // value=""
            // so, get "name" in any cases or name is lower case
            value = intent.getStringExtra(name);
            if (ContainerUtil.isEmpty(value)) {
                value = intent.getStringExtra(VipUtils.toLowerCase(name));
            }
        } catch (Exception e) {
            MvLog.warn(TAG, "getLongParam, exception happened in getStringExtra, %s", e);
        }
        // A missing, empty or non-numeric string gives INVALID_LONG_VALUE, which moves on to the
        // next source.
        ret = NumberUtils.parseLong(value, INVALID_LONG_VALUE);
        // not found in names, so try long value
        if (ret == INVALID_LONG_VALUE) {
            // may be the component write in long pattern, not string pattern
            ret = intent.getLongExtra(name, INVALID_LONG_VALUE);
        }
        if (ret == INVALID_LONG_VALUE) {
            // 尝试在URL中查找
            Map<CaseInsensitiveString, String> args = parse(intent.getDataString(), null);
            if (ContainerUtil.hasData(args)) {
                value = args.get(new CaseInsensitiveString(name));
                ret = NumberUtils.parseLong(value, INVALID_LONG_VALUE);
            }
        }
        return ret;
    }

    /**
     * @param intent
     * @param name
     * @return
     */
    public static String getStringParam(Intent intent, String name) {
        String value = null;
        if (intent == null || ContainerUtil.isEmpty(name)) {
            return value;
        }
        // Same lookup order as getLongParam without the long fallback; returns null if no source
        // has the name.
        value = intent.getStringExtra(name);
        if (ContainerUtil.isEmpty(value)) {
            value = intent.getStringExtra(VipUtils.toLowerCase(name));
        }
        if (ContainerUtil.isEmpty(value)) {
            // 尝试在URL中查找
            Map<CaseInsensitiveString, String> args = parse(intent.getDataString(), null);
            if (ContainerUtil.hasData(args)) {
                value = args.get(new CaseInsensitiveString(name));
            }
        }
        return value;
    }

    /**
     * parse arguments from the input string which is the full URL string (with
     * argument strings at the tail) or argument strings. This method uses
     * {@link #parseUrlArgs(String, Map)} to do the underlying parsing task.
     *
     * @param urlOrArgs
     * @param parsedArgs
     * @see #parseUrlArgs(String, Map)
     * @return parsed arguments map, or null if nothing was parsed,
     * case-insensitive map
     */
    public static Map<CaseInsensitiveString, String> parse(String urlOrArgs,
                                                           Map<String, String> parsedArgs) {
        Map<CaseInsensitiveString, String> ret = null;
        parsedArgs = parseUrlArgs(urlOrArgs, parsedArgs);
        // An empty or null result yields null, not an empty map.
        if (ContainerUtil.isEmpty(parsedArgs)) {
            ret = null;
        } else {
            // Keys are rewrapped so later lookups ignore case; with duplicate keys in any case,
            // the last one wins.
            Map<CaseInsensitiveString, String> args = ContainerUtil.createMap(0);
            for (Map.Entry<String, String> entry : parsedArgs.entrySet()) {
                args.put(new CaseInsensitiveString(entry.getKey()),
                        entry.getValue());
            }
            ret = args;
        }
        return ret;
    }

    /**
     * parse arguments from the data string of the {@link Intent} instance. This method uses
     * {@link #parseUrlArgs(String, Map)} to do the underlying parsing task.
     *
     * @param intent
     * @param out
     * @return output arguments map
     * @see #parseUrlArgs(String, Map)
     */
    public static Map<String, String> parseUrlArgs(Intent intent,
                                                   Map<String, String> out) {
        // A null intent returns a new empty map when out is null, otherwise out unchanged.
        Map<String, String> ret = out;
        if (intent == null) {
            if (out == null) {
                out = ContainerUtil.createMap(0);
            }
            ret = out;
        } else {
            ret = parseUrlArgs(intent.getDataString(), out);
        }
        return ret;
    }

    /**
     * parse arguments from the input string which is the full URL string (with
     * argument strings at the tail) or argument strings. This will matches
     * arguments with the pattern: ([0-9a-zA-Z_-]+)=([^&]*) ,for example,
     * name/value pairs like: <br>
     * aa=value1&bb=value2&cc=4
     *
     * @param urlOrArgs
     * @param parsedArgs
     * @return parsed arguments, create a new map instance if necessary
     */
    public static Map<String, String> parseUrlArgs(String urlOrArgs,
                                                   Map<String, String> parsedArgs) {
        if (!TextUtils.isEmpty(urlOrArgs)) {
            String tail = urlOrArgs;
            // Only http URLs are cut at the first "?"; a trailing "?" leaves no arguments, and
            // other strings are scanned whole.
            if (VipUtils.isStartWithHttp(urlOrArgs)) {
                // 是URL, 则需要去掉问号前面部分
                int p = urlOrArgs.indexOf("?");
                if (p >= 0) {
                    if (p < (urlOrArgs.length() - 1)) {
                        tail = urlOrArgs.substring(p + 1);
                    } else {
                        tail = "";
                    }
                }
            }
            // Pairs are added to the caller's map when given, so it is both changed and returned.
            Map<String, String> args = (parsedArgs == null) ? ContainerUtil
                    .<String, String>createMap(0) : parsedArgs;
            if (!TextUtils.isEmpty(tail)) {
                Matcher matcher = ARGS_PATTERN.matcher(tail);
                String key;
                String value;
                while (matcher.find()) {
                    key = matcher.group(NAME);
                    value = matcher.group(VALUE);
                    // A repeated name keeps the last value; a value may be empty, as in "a=&b=1".
                    args.put(key, value);
                }
            }
            return args;
        } else {
            // Empty input returns parsedArgs as given, which may be null.
            return parsedArgs;
        }
    }

    private IntentParser() {
    }
}
