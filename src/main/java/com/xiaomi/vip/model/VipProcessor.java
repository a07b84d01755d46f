/*
 * Keeps incoming commands in a FIFO list so that only the head is handed to onCommand at a time,
 * and each later one is dispatched on the UI thread once the one before it finishes. Result
 * commands also copy their request's type and parameters into a RequestParamUtil that callers can
 * read. Outgoing requests are always posted as Request commands from the main thread. start joins
 * CommandCenter and stop leaves it.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.List;

public class VipProcessor extends BaseCommandProcessor {
    /**
     * Holds the type and parameters taken from each Result command's request, exposed through
     * getParamUtil.
     */
    protected final RequestParamUtil mParamUtil = new RequestParamUtil();
    /**
     * Head is the command being handled now; later entries wait here until fetchNextCommand
     * removes the head.
     */
    private List<Command> mInCommands = new ArrayList<>();

    public void start() {
        start(false);
    }

    public void start(boolean persistent) {
        setPersistent(persistent);
        CommandCenter.join(this);
    }

    public void stop() {
        CommandCenter.leave(this);
    }

    public RequestParamUtil getParamUtil() {
        return mParamUtil;
    }

    @Override
    public void onCommand(Command cmd) {
        // The request parameters are stored before super.onCommand runs.
        if (cmd.type == CommandType.Result) {
            VipRequest req = CommandHelper.getVipRequestParam(cmd);
            mParamUtil.setData(req.getType(), req.getParams());
        }

        super.onCommand(cmd);
        // Only advances the queue when the command just handled is its head, so commands that
        // never passed through handleCommand leave the queue untouched.
        if (!mInCommands.isEmpty() && mInCommands.get(0) == cmd) {
            fetchNextCommand();
        }
    }

    /**
     * Appends, then dispatches only if the command is now the head, i.e. the list was empty.
     * Example: A arrives, list [A], A runs; B arrives before A finishes, list [A, B], B waits.
     */
    void handleCommand(Command cmd) {
        mInCommands.add(cmd);
        if (mInCommands.get(0) == cmd) {
            onCommand(cmd);
        }
    }

    /**
     * Drops the finished head and posts the new head to the UI thread instead of recursing; the
     * inner empty check covers the case where the removed command was the last one.
     */
    private void fetchNextCommand() {
        if (!mInCommands.isEmpty()) {
            mInCommands.remove(0);
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (!mInCommands.isEmpty()) {
                        onCommand(mInCommands.get(0));
                    }
                }
            });
        }
    }

    /**
     * Off the main thread the call re-posts itself to the UI thread, so CommandCenter.sendCommand
     * is only reached from the main thread.
     */
    public void sendRequest(final VipRequest req) {
        if (VipUtils.isInMainThread()) {
            MvLog.debug(this, "%s.sendRequest, %s", this, req);
            CommandCenter.sendCommand(new Command(this, CommandType.Request, req));
        } else {
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    sendRequest(req);
                }
            });
        }
    }
}
