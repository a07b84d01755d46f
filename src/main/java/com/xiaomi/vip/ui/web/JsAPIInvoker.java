/*
 * Runs a reflected Java method on behalf of a JavaScript call and returns its result as a string.
 * handleCall first converts the JSON arguments to match the method's parameters. It then either
 * invokes the method on the caller's thread, or posts the call to the UI thread and blocks on a
 * shared AtomicReference until notified or until TIMEOUT elapses.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/** The step to invoke JavaScript APIs. */
public class JsAPIInvoker {
    static final String TAG = "JsApiInvoker";
    /**
     * This is 20 seconds, i.e. 20000 ms, the longest a caller waits for a main-thread invocation.
     */
    static final long TIMEOUT = TimeUnit.SECONDS.toMillis(20);


    private JsAPIInvoker() {
    }

    /**
     * Call JavaScript API.
     * @param owner object of the method to be called
     * @param method the method
     * @param args arguments for the method
     * @return result of being called
     */
    public static String handleCall(Object owner, MethodDecor method, JSONArray args) {
        String result = null;
        if (owner != null && method != null) {
            try {
                // Argument conversion errors surface here and are logged, leaving the result null.
                result = invokeJsApi(owner, method, args);
            } catch (Exception e) {
                MvLog.warn(TAG, "fail to execute JS API invoke, methodName = %s, args = %s, %s", method, args, e);
            }
        }
        return result;
    }

    /** method with annotation, need to be called in main thread or not. */
    public static class MethodDecor {
        public final Method method;
        /** call the method in main thread or not. */
        public final boolean inMainThread;

        public MethodDecor(Method m, boolean inMain) {
            method = m;
            inMainThread = inMain;
        }

        @Override
        public String toString() {
            return "MethodDecor{" +
                    "inMainThread=" + inMainThread +
                    ", method=" + method +
                    '}';
        }
    }

    private static String invokeJsApi(final Object owner, final MethodDecor func, JSONArray argsJson) throws JSONException {
        final Object[] args = JsUtils.convertArgs(func.method, argsJson);
        final AtomicReference<String> ret = new AtomicReference<>();

        if (func.inMainThread) {
            callFuncInMainThread(owner, func.method, args, ret);
            // The UI runnable sets the result before notifying on this same reference, so after
            // the wait ret holds the value. If the runnable has not finished within TIMEOUT, ret
            // is still null.
            JsUtils.waitOnObject(ret, TIMEOUT);
        } else {
            // APIs that do not need the main thread run synchronously on the calling thread.
            ret.set(invokeFunc(owner, func.method, args));
        }

        return ret.get();
    }

    private static void callFuncInMainThread(final Object owner,
                                             final Method func, final Object[] args, final AtomicReference<String> ret) {
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                ret.set(invokeFunc(owner, func, args));
                JsUtils.notifyObject(ret);
            }
        });
    }

    private static String invokeFunc(Object owner, Method func, Object[] args) {
        try {
            // Reflection failures and exceptions thrown by the method itself are logged, not
            // rethrown.
            Object value = func.invoke(owner, args);
            if (value != null) {
                return value instanceof String ? (String) value : value.toString();
            }
        } catch (Exception e) {
            MvLog.error(TAG, "invoke %s with args %s fail: %s", func.getName(), Arrays.toString(args), e);
        }
        // An empty string stands for both a null return and a failed call, so callers cannot tell
        // either apart from a method that returned empty text.
        return "";
    }
}
