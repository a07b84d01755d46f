/*
 * Sends requests and data queries to a sub-process messenger and counts live clients across the
 * process. Each client connects on creation and registers its listener, and must call onDestroy
 * once to disconnect and decrement the count. When the count reaches zero outside the main
 * process, the process exits.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.utils.VipUtils;

public class VipMessengerClient implements IRequestSender, IDataSource {

    final VipSubProcessMessenger mService = new VipSubProcessMessenger();

    /**
     * Shared counter, changed only inside the synchronized static methods.
     */
    static int sInstCount = 0;

    public VipMessengerClient(IResponseListener listener) {
        addInstCount();
        addListener(listener);
        if (!mService.isConnect()) {
            mService.connect();
        }
    }

    static synchronized void addInstCount() {
        sInstCount++;
    }

    static synchronized void onInstDestroyed() {
        sInstCount--;
        // Clamped so extra onDestroy calls cannot make it negative; for example, one create and
        // two destroys leave 0.
        sInstCount = sInstCount >= 0 ? sInstCount : 0;
        // The web process ends with its last page; where pages share the main process it stays.
        if (sInstCount == 0 && !VipUtils.isMainProcess()) {
            System.exit(0);
        }
    }

    public void addListener(IResponseListener listener) {
        mService.addListener(listener);
    }

    public void onDestroy() {
        mService.disconnect();
        onInstDestroyed();
    }

    public void sendSimpleMsg(int msgType, int arg1, int arg2) {
        mService.sendSimpleMessage(msgType, arg1, arg2);
    }

    @Override
    public void sendRequest(String type, String ref, RequestParam param) {
        RequestData req = new RequestData();
        req.type = type;
        req.ref = ref;
        req.args = param.args;
        req.extraArgs = param.extraArgs;
        mService.sendMessage(2, req);
    }

    @Override
    public void requestData(String type, Object... arg) {
        RequestData req = new RequestData();
        req.type = type;
        req.args = arg;
        mService.sendMessage(3, req);
    }
}
