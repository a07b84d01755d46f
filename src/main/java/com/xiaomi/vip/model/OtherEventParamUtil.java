/*
 * Reads positional parameters out of a Command, choosing the slot by command type. When the
 * command is of another type, it returns null, 0, false or -1 instead.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.protocol.RequestType;

public class OtherEventParamUtil {
    private Command mCommand;

    /**
     * Must be called before any getter, because each getter reads the stored command without a
     * null check.
     */
    public void setCommand(Command command) {
        mCommand = command;
    }

    /**
     * For DataRefresh and DataChangeNotify, slot 0 holds the request type, and DataRefresh also
     * keeps its delay in slot 1.
     */
    public RequestType getRequestType() {
        return this.mCommand.type == CommandType.DataRefresh ||
                this.mCommand.type == CommandType.DataChangeNotify ? (RequestType) this.mCommand.params[0] : null;
    }

    public long getRefreshDelay() {
        return this.mCommand.type == CommandType.DataRefresh ? (Long) this.mCommand.params[1] : 0;
    }

    public String getPackageName() {
        return this.mCommand.type == CommandType.AppMonitorEvent ? (String) this.mCommand.params[0] : null;
    }

    public boolean getPackageChangeType() {
        return this.mCommand.type == CommandType.AppMonitorEvent ? (Boolean) this.mCommand.params[1] : false;
    }

    public long getDownloadTaskId() {
        return this.mCommand.type == CommandType.DownloadNotify ? (Long) this.mCommand.params[0] : 0;
    }

    public int getDownloadProgress() {
        return this.mCommand.type == CommandType.DownloadNotify ? (Integer) this.mCommand.params[1] : -1;
    }

}
