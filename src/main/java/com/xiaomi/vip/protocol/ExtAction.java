/*
 * Describes an action attached to an extension: target activity, command, extra value, type and a
 * give-up action; it is Serializable because ExtInfo, which is Serializable, holds one in a field.
 */
package com.xiaomi.vip.protocol;

import android.text.TextUtils;

import java.io.Serializable;

public class ExtAction implements IProtocol, Serializable {
    /**
     * Fixed version id; changing it makes instances serialized under the old id fail to
     * deserialize.
     */
    private static final long serialVersionUID = -9193290399530744239L;
    public String activity;
    public String command;
    public String extra;
    public String type;

    public static final String ACTION_INTERNAL = "internal";
    public static final String ACTION_USE_GIFT = "useaward";

    public String giveupAction;

    /**
     * TextUtils.equals accepts a null type and returns false for it instead of throwing.
     */
    public boolean isInternalAction() {
        return TextUtils.equals(type, ACTION_INTERNAL);
    }

    /**
     * Same exact, null-tolerant comparison, against the use-gift type string.
     */
    public boolean isUseGiftAction() {
        return TextUtils.equals(type, ACTION_USE_GIFT);
    }

    @Override
    public String toString() {
        return "ExtAction{" +
                "activity='" + activity + '\'' +
                ", command='" + command + '\'' +
                ", extra='" + extra + '\'' +
                ", type='" + type + '\'' +
                ", giveupAction='" + giveupAction + '\'' +
                '}';
    }
}
