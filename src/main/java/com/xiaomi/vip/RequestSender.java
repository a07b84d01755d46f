package com.xiaomi.vip;

import com.xiaomi.vip.model.VipRequest;

/**
 * sender for {@link VipRequest}
 */
public interface RequestSender {

    /**
     * Sends the request asynchronously; results arrive through ModelResultListener.onHandleResult.
     */
    public void sendRequest(VipRequest req);
}
