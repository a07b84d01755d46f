/*
 * Single-method contract for handing a VipRequest to whatever sends it.
 */
package com.xiaomi.vip.ui;

import com.xiaomi.vip.model.VipRequest;

public interface RequestSender {
    void sendRequest(VipRequest request);
}
