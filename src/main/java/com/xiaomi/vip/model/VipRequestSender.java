/*
 * Single callback that accepts a built VipRequest for sending.
 */
package com.xiaomi.vip.model;

public interface VipRequestSender {
    void postRequest(VipRequest request);
}
