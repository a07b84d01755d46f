/*
 * Holds one buff: identifier, name, numeric value, description, an enabled flag and an optional
 * extension whose action may name a command.
 */
package com.xiaomi.vip.protocol;

import android.text.TextUtils;

public class Buff implements IProtocol {
    public int buffId;
    public String buffName;
    public int buffValue;
    public String buffDescription;
    public ExtInfo clientExtension;
    public boolean enabled;

    /**
     * Returns false when the command is null or empty, or the extension or its action is missing;
     * otherwise compares exactly, so a null action command never matches.
     */
    public boolean hasCommand(String command) {
        return !TextUtils.isEmpty(command) && clientExtension != null && clientExtension.action != null && command.equals(clientExtension.action.command);
    }

    @Override
    public String toString() {
        return "Buff{" +
                "buffId=" + buffId +
                ", buffName='" + buffName + '\'' +
                ", buffValue=" + buffValue +
                ", buffDescription='" + buffDescription + '\'' +
                ", clientExtension=" + clientExtension +
                ", enabled=" + enabled +
                '}';
    }
}
