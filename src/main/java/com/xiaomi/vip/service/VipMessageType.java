/*
 * Integer codes for message types, plus a check for which types expect no reply.
 */
package com.xiaomi.vip.service;

public class VipMessageType {
    public static final int TYPE_REGISTER = 0;
    public static final int TYPE_UNREGISTER = 1;
    public static final int TYPE_SEND_REQ = 2;
    public static final int TYPE_GET_DATA = 3;
    public static final int TYPE_ACT_SHOW = 4;

    public static boolean isTypeNoResponse(int type) {
        // True for 0, 1, 4 and any negative value; for example, 2 and 3 give false.
        return type <= TYPE_UNREGISTER || type == TYPE_ACT_SHOW;
    }
}
