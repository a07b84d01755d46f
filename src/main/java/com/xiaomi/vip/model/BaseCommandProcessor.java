/*
 * Base for handlers of Command objects. onCommand unpacks the parameters for each command type and
 * calls an overridable hook. The ProcessResult left in mResult tells the caller, via getResult,
 * whether later processors should still see the command. Every hook is empty here, so subclasses
 * override only the events they need.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;

public class BaseCommandProcessor {
    public enum ProcessResult {
        Stop, // need not to process anymore
        Continue, // need to process
        Complete // need to process and stop
    }

    /**
     * Set to Continue before each dispatched command; a hook calls breakFollowingProcess to turn
     * it into Stop.
     */
    protected ProcessResult mResult;
    private boolean mIsPersistent;

    public void setPersistent(boolean isPersistent) {
        mIsPersistent = isPersistent;
    }

    public boolean isPersistent() {
        return mIsPersistent;
    }

    public void onCommand(Command cmd) {
        // A command without params reaches no hook and stops further processing.
        if (cmd.params == null) {
            breakFollowingProcess();
        } else {
            mResult = ProcessResult.Continue;
            switch (cmd.type) {
                case Account:
                    onAccountChange(CommandHelper.getBooleanParam(cmd));
                    break;
                case Request:
                    onRequest(CommandHelper.getVipRequestParam(cmd));
                    break;
                case Result: {
                    VipRequest req = CommandHelper.getVipRequestParam(cmd);
                    VipResponse res = CommandHelper.getVipResponseParam(cmd);
                    onResult(req.getType(), cmd.rawData, res, req.getParams());
                }
                break;
                case Network:
                    onNetworkEvent(CommandHelper.getNetworkEventParam(cmd));
                    break;
                default:
                    onOtherEvent(cmd);
                    break;
            }
        }
    }

    ProcessResult getResult() {
        return mResult;
    }

    public void onAccountChange(boolean loggedIn) {}

    public void onRequest(VipRequest req) {}

    public void onResult(RequestType type, String rawData, VipResponse res, Object... reqParams) {}

    public void onNetworkEvent(NetworkEvent event) {}

    public void onOtherEvent(Command cmd) {}

    protected void breakFollowingProcess() {
        mResult = ProcessResult.Stop;
    }
}
