package com.xiaomi.vip;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;

/**
 * the handler of the VipProcessor
 */
public interface ModelResultListener {

    /**
     * for requests sent via asynchronous way, you will receive result here
     *
     * @param type result type
     * @param result http result from request service
     * @param requestParams
     */
    public void onHandleResult(RequestType type, VipResponse result, Object... requestParams);

    /**
     * network status change event
     *
     * @param event
     * @see NetworkEvent
     */
    public void onNetworkEvent(NetworkEvent event);

    /**
     * receive other kinds of event
     *
     * @param cmd
     */
    public void onOtherEvent(Command cmd);

    /**
     * account change event
     *
     * @param add account add or remove from {@link android.accounts.AccountManager}
     */
    public void onAccountChange(boolean add);

}
