/*
 * Wraps one provider object for the web page's JS bridge by collecting its public methods that
 * carry JsApi into a name-to-MethodDecor map, each noting whether it must run on the main thread.
 * The provider is held only weakly, so isAvailable reports whether it still exists. invokeAPI
 * looks the method up by name, hands owner, method and JSON arguments to JsAPIInvoker.handleCall
 * and wraps the string result as a stream. Page start and finish scripts come from the provider
 * only when it implements IJsCodeInterface; otherwise they are empty.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

class ProviderDelegate {
    final ConcurrentHashMap<String, JsAPIInvoker.MethodDecor> mMethodMap = new ConcurrentHashMap<>();
    WeakReference<Object> mOwner;

    ProviderDelegate(Object provider) {
        mOwner = new WeakReference<>(provider);

        // getMethods also returns inherited public methods; overloads share one name key, so only
        // one of them stays in the map.
        Method[] methods = provider.getClass().getMethods();
        final int size = ContainerUtil.getSize(methods);
        for (int count = 0; count < size; count++) {
            Method method = methods[count];
            final JsApi jsApi = method.getAnnotation(JsApi.class);
            if (jsApi == null) {
                continue;
            }

            MvLog.debug(this, "%s", method.getName());
            mMethodMap.put(method.getName(), new JsAPIInvoker.MethodDecor(method, jsApi.isInMainThread()));
        }
    }

    public Set<String> getFuncNameSet() {
        return mMethodMap.keySet();
    }

    public boolean isAvailable() {
        return mOwner.get() != null;
    }

    public InputStream invokeAPI(String methodName, JSONArray args) {
        // The owner may already be collected and the name may be unknown; both then reach
        // handleCall as null.
        Object owner = mOwner.get();
        JsAPIInvoker.MethodDecor method = mMethodMap.get(methodName);
        String result = JsAPIInvoker.handleCall(owner, method, args);
        return JsUtils.toStream(result);
    }

    public String getPageStartJs() {
        Object owner = mOwner.get();
        return owner == null || !(owner instanceof IJsCodeInterface) ?
                "" : ((IJsCodeInterface) owner).injectJsOnPageStart();
    }

    public String getPageFinishJs() {
        Object owner = mOwner.get();
        return owner == null || !(owner instanceof IJsCodeInterface) ?
                "" : ((IJsCodeInterface) owner).injectJsOnPageFinish();
    }
}
