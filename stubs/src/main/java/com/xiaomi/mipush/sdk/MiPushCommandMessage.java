// Stand-in for the push SDK class com.xiaomi.mipush.sdk.MiPushCommandMessage: the result of a command.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Unlike the SDK class, this stub carries no command arguments list.
 */
public class MiPushCommandMessage implements Serializable {
    private final String mCommand;
    private final long mResultCode;
    private final String mReason;
    private final String mCategory;

    public MiPushCommandMessage(String command, long resultCode, String reason, String category) {
        mCommand = command;
        mResultCode = resultCode;
        mReason = reason;
        mCategory = category;
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }

    public String getReason() {
        return mReason;
    }

    public String getCategory() {
        return mCategory;
    }
}
