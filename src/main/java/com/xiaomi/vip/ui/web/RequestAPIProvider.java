/*
 * Turns a page's request into a blocking call. sendRequest registers a result holder through
 * doSend, sends the request and waits on the RequestType object for up to 22 seconds. When a
 * response of message type 2 arrives, onResponse maps its request type back and notifyResult
 * writes the same JSON into every pending holder of that type. It then drops the record and wakes
 * the waiters. doSend and notifyResult synchronize on this provider, so registration and delivery
 * never interleave.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class RequestAPIProvider implements IResponseListener {
    static final String TAG = "RequestAPIProvider";

    /**
     * Passed as the ref of every sent request and used as the log tag for page messages.
     */
    static final String REF = "h5_page";
    static final long WAIT_TIMEOUT = TimeUnit.SECONDS.toMillis(22);

    final IRequestSender mSender;
    /**
     * One record per type, so concurrent callers of the same type all receive the next response of
     * that type.
     */
    final Map<RequestType, RetRecord> mRequestTypes = ContainerUtil.createMap(0);

    public RequestAPIProvider(IRequestSender sender) {
        mSender = sender;
    }

    static class RetRecord {
        public List<AtomicReference<String>> retList = new LinkedList<>();
    }

    @Override
    public void onResponse(int msgType, ResponseData res) {
        switch (msgType) {
            case 2:
                notifyResult(JsUtils.getTypeByName(res.req.type), res.getJson());
                break;
            default:
                break;
        }
    }

    @JsApi(isInMainThread = false)
    public void log(String log) {
        MvLog.info(REF, log);
    }

    @JsApi(isInMainThread = false)
    public String sendRequest(String typeName, Object... args) {
        RequestType type = JsUtils.getTypeByName(typeName);
        MvLog.debug(TAG, "RequestApiProvider.sendRequest, typeName = %s, type = %s, params = %s", typeName, type, Arrays.toString(args));
        String res = null;
        // An unknown type name returns null without sending anything.
        if (type != null) {
            AtomicReference<String> ret = doSend(type, args);
            // a result of 1 means the wait ran into the timeout
            if (JsUtils.waitOnObject(type, WAIT_TIMEOUT) == 1) {
                MvLog.info(TAG, "RequestApiProvider.sendRequest timeout, type = %s", type);
            }
            // After a timeout the holder is usually still empty, so the page gets null.
            res = ret.get();
            MvLog.debug(TAG, "RequestApiProvider.sendRequest, type = %s, res = %s", type, res);
        }
        return res;
    }

    @JsApi(isInMainThread = false)
    public String sendHttp(String url, String method, String params) {
        return JsUtils.queryAsString(url, method, params);
    }

    private synchronized AtomicReference<String> doSend(RequestType type, Object... args) {
        AtomicReference<String> ret = new AtomicReference<>();
        RetRecord rec = mRequestTypes.get(type);
        if (rec == null) {
            rec = new RetRecord();
            mRequestTypes.put(type, rec);
        }
        // The holder is registered before sending, so even an immediate response finds it.
        rec.retList.add(ret);
        mSender.sendRequest(type.name(), REF, new IRequestSender.RequestParam(args));
        return ret;
    }

    private synchronized void notifyResult(RequestType type, String res) {
        // Removing the record makes the next request of this type start a fresh list; a response
        // with no pending record is ignored.
        RetRecord rec = mRequestTypes.remove(type);
        if (rec != null) {
            for (AtomicReference<String> ret : rec.retList) {
                ret.set(res);
            }
            JsUtils.notifyObject(type);
        }
    }
}
