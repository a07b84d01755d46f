/*
 * Dispatches JSON messages of the form {"api": name, "args": [...]} to the provider's
 * @JsApi-annotated methods, found by method name. handleJsCall parses each message on a single
 * background executor when one is available, and otherwise on the caller's thread. The reflective
 * call itself is then handed to RunnableHelper.runInUIThread. After stop() detaches and shuts down
 * the executor, every later call runs directly on the caller's thread. Parse, lookup and invoke
 * failures are logged.
 */
package com.xiaomi.vip.ui;

import android.text.TextUtils;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoke the methods in JS api provider class according to its name.
 */
public class JsApiInvoker {

    /**
     * Holds one method per name. getDeclaredMethods covers only the provider's own class, not its
     * superclasses, and for overloads the one later in that array replaces the earlier.
     */
    private final Map<String, Method> mApiMap = new HashMap<>();
    /*
     * Create new thread if the AtomicReference value is not null, and set AtomicReference value with it.
     * If setting fails or value is null, destroy the thread.
     */
    private final AtomicReference<ExecutorService> mThread = new AtomicReference<>(Executors.newSingleThreadExecutor());
    private Object mProvider; // the class where JS API defined

    public JsApiInvoker(Object jsApiProvider) {
        mProvider = jsApiProvider;
        Method[] methods = mProvider.getClass().getDeclaredMethods();
        int size = ContainerUtil.getSize(methods);
        MvLog.debug("vip_debug", "jsApiProvider = %s, methods.size = %s", mProvider, size);
        for (int i = 0; i < size; i++) {
            Method m = methods[i];
            if (m.isAnnotationPresent(JsApi.class)) {
                MvLog.debug("vip_debug", "%s", m.getName());
                mApiMap.put(m.getName(), m);
            }
        }
    }

    public void stop() {
        // Swapping in null, rather than only shutting down in place, makes getWorkingThread return
        // null, so the executor is never renewed. shutdownNow also interrupts a call that is
        // already running.
        ExecutorService thread = mThread.getAndSet(null);
        if (thread != null) {
            thread.shutdownNow();
        }
    }

    public Set<String> getFuncNameSet() {
        // Returns the HashMap's key view, not a copy, so removing a name here also removes that
        // API from mApiMap.
        return mApiMap.keySet();
    }

    public void handleJsCall(final String message) {
        ExecutorService thread = getWorkingThread();
        // directly call this function if the thread is shutdown.
        if (thread == null || thread.isShutdown()) {
            MvLog.warn(this, "JsApiInvoker: thread is shutdown and can not be renewed, do JS call directly");
            doJsCallAndCatch(message);
        } else {
            thread.execute(new Runnable() {
                @Override
                public void run() {
                    doJsCallAndCatch(message);
                }
            });
        }
    }

    private ExecutorService getWorkingThread() {
        ExecutorService thread = mThread.get();
        // try to renew thread, and reset atomic reference value.
        if (thread != null) {
            int retryTime = 0;
            // Replaces a shut-down executor, making at most 5 attempts. For example, if another
            // thread keeps swapping in executors that are already shut down, the loop gives up
            // after 5 and returns a shut-down one, which handleJsCall then bypasses.
            while (thread.isShutdown() && retryTime < 5) {
                ExecutorService newThread = Executors.newSingleThreadExecutor();
                // If another caller already replaced the executor, the compare-and-set fails. The
                // new one is discarded and theirs is re-read, so only one executor stays
                // referenced.
                if (!mThread.compareAndSet(thread, newThread)) {
                    newThread.shutdownNow();
                }
                thread = mThread.get();
                retryTime++;
            }
        }
        return thread;
    }

    private void doJsCallAndCatch(String message) {
        try {
            doJsCall(message);
        } catch (Throwable e) {
            MvLog.warn(this, "fail to exeute JS API invoke, message = %s", message);
        }
    }

    private void doJsCall(String message) {
        // message: {"api": "setTitle", "args" : ["Shopping"]}
        String apiName = null;
        JSONArray argsJson = null;
        try {
            JSONObject json = new JSONObject(message);
            apiName = json.getString("api");
            argsJson = json.getJSONArray("args");
        } catch (JSONException e) {
        }
        if (!TextUtils.isEmpty(apiName)) {
            Method func = mApiMap.get(apiName);
            if (func != null) {
                invokeJsApi(func, argsJson);
            } else {
                MvLog.warn("vip_debug", "%s is not found", apiName);
            }
        }
    }

    private void invokeJsApi(Method method, JSONArray jsonArgs) {
        try {
            // Values come back as JSONArray.get returns them (String, Integer, JSONObject and so
            // on), and they must fit the method's parameter types or invoke fails.
            Object[] args = new Object[jsonArgs.length()];
            for (int i = 0; i < jsonArgs.length(); i++) {
                args[i] = jsonArgs.get(i);
            }

            // if last arg is varargs type, repack args array, then invoke.
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length > 0) {
                int idx = parameterTypes.length - 1;
                Class lastArgType = parameterTypes[idx];
                // Repacks only when the last parameter is exactly Object[]. For example, with
                // (String, Object[]) and args ["a", 1, 2]: idx = 1, so newParams becomes ["a", [1,
                // 2]]. If args has exactly idx elements, the trailing array is empty; if it has
                // fewer, arraycopy throws and the catch below logs the error.
                if (parameterTypes.length > 0 && lastArgType.equals(Object[].class)) {
                    final Object[] newParams = new Object[parameterTypes.length];
                    System.arraycopy(args, 0, newParams, 0, idx);
                    newParams[newParams.length - 1] = Arrays.copyOfRange(args, idx, args.length);
                    args = newParams;
                }
            }
            callFuncInMainThread(method, args);
        } catch (Exception e) {
            MvLog.error("vip_debug", "onJsPrompt error: %s", e);
        }
    }

    private void callFuncInMainThread(final Method func, final Object[] args) {
        // The invocation runs inside the runnable, so exceptions it throws are logged here and
        // never reach invokeJsApi's catch.
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    func.invoke(mProvider, args);
                } catch (Exception e) {
                    MvLog.error("vip_debug", "invoke %s with args %s fail: %s",
                            func.getName(), Arrays.toString(args), e);
                }
            }
        });
    }

}
