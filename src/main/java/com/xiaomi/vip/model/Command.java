/*
 * Message passed between processors, carrying a sender, a type, positional parameters and optional
 * raw JSON text.
 */
package com.xiaomi.vip.model;

import java.util.Arrays;

public class Command {
    public VipProcessor sender;
    public CommandType type;
    public Object[] params;
    public String rawData;

    public Command(VipProcessor sd, CommandType t, Object... pms) {
        sender = sd;
        type = t;
        params = pms;
    }

    public Command(VipProcessor sd, String json, CommandType t, Object... pms) {
        this(sd, t, pms);
        rawData = json;
    }

    /**
     * Compares element by element, nested arrays included, so a new array holding 1 and "a" equals
     * stored params of 1 and "a".
     */
    public boolean hasSameParams(Object... pms) {
        return Arrays.deepEquals(params, pms);
    }

    @Override
    public String toString() {
        return "{" +
                "type=" + type +
                ", sender=" + sender +
                ", params=" + Arrays.toString(params) +
                '}';
    }
}
