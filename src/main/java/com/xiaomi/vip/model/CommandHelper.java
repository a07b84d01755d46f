/*
 * Typed getters for Command params; each returns false or null when the command type carries no
 * such param.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.service.NetworkEvent;

public class CommandHelper {
    /**
     * Account commands keep a Boolean in params[0]; Result commands keep the request in params[0]
     * and the response in params[1].
     */
    public static boolean getBooleanParam(Command cmd) {
        return cmd.type == CommandType.Account ? (Boolean)cmd.params[0] : false;
    }

    public static VipRequest getVipRequestParam(Command cmd) {
        return cmd.type == CommandType.Request || cmd.type == CommandType.Result ? (VipRequest)cmd.params[0] : null;
    }

    public static VipResponse getVipResponseParam(Command cmd) {
        return cmd.type == CommandType.Result ? (VipResponse)cmd.params[1] : null;
    }

    public static NetworkEvent getNetworkEventParam(Command cmd) {
        return cmd.type == CommandType.Network ? (NetworkEvent)cmd.params[0] : null;
    }
}
