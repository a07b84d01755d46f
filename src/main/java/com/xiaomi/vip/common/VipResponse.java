package com.xiaomi.vip.common;

/**
 * Result of a request: state 0 is success, any other state an error code with an optional
 * message; value holds the parsed data.
 */
public class VipResponse {
    public static final VipResponse FailRes = new VipResponse(-1);

    public int state;
    public Object value;
    public String errMsg;

    public VipResponse(int state) {
        this.state = state;
    }

    public VipResponse(int state, Object value) {
        this.state = state;
        this.value = value;
    }

    public VipResponse(int state, String errMsg) {
        this.state = state;
        this.errMsg = errMsg;
    }

    public boolean isSuccess() {
        return state == 0;
    }

    @Override
    public String toString() {
        return "VipResponse{state=" + state + ", value=" + value + ", errMsg='" + errMsg + "'}";
    }
}
