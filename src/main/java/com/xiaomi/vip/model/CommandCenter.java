/*
 * Routes commands through one worker thread. Callers queue work with the send methods. Each
 * command passes the ordered pre-processor chain, and only if every pre-processor answers Continue
 * is it posted to each registered VipProcessor on the UI thread; sendEventToVipProcessor skips the
 * chain. start and stop flip a shared started flag and set up or tear down data services, caches,
 * notifications and the shortcut, and any queued work while stopped tries start first. Broadcasts
 * to outside clients go through a messenger service set from outside and are skipped while none is
 * set.
 */
package com.xiaomi.vip.model;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.webcache.WebCacheManager;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.push.XiaomiVipPushManager;
import com.xiaomi.vip.service.NetworkMonitor;
import com.xiaomi.vip.service.VipMessengerService;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.DeviceHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import miui.os.Build;

/**
 * Entry to translate request to processor.
 * Commands run through the pre-processors first and then reach the registered VipProcessors.
 */
public class CommandCenter {
    private static final String TAG = "CommandCenter";

    /**
     * Registered handlers; a copy-on-write set lets the worker thread iterate while handlers join
     * or leave from other threads, and a handler added twice is stored once.
     */
    private static final CopyOnWriteArraySet<VipProcessor> sHandlers = new CopyOnWriteArraySet<>();
    /**
     * Filled only by the static block and walked in list order for every command that goes through
     * the chain.
     */
    private static final List<BaseCommandProcessor> sPreProcessors = new ArrayList<>();

    private static final String MARKET_PACKAGE = "com.xiaomi.market";

    /**
     * Started flag; the compareAndSet calls in start and stop make each transition run once even
     * under concurrent calls.
     */
    private static AtomicBoolean sInit = new AtomicBoolean(false);
    /**
     * Kept apart from sInit so the data setup in initialize and the teardown in uninitialize run
     * once per start and stop pair.
     */
    private static AtomicBoolean sDataInit = new AtomicBoolean(false);
    private static AtomicBoolean sQueryAvailability = new AtomicBoolean(false);
    private static AtomicReference<VipMessengerService> sMsgService = new AtomicReference<>();

    private static final NetworkMonitor sMonitor = new NetworkMonitor();
    private static final CommandThread sThread = new CommandThread(); // handler for all Commands, meanwhile, it's the only place where all Commands are serial

    static {
        // For performance, please put processors which may refuse the whole delivery at the begin list
        sPreProcessors.add(new QueryProcessor()); // always the first one
        sPreProcessors.add(new TaskPreProcessor()); // pre-process task operation
        sPreProcessors.add(new DataPreProcessor());
    }

    private CommandCenter() {
    }

    public static boolean isServiceAvailable() {
        boolean result = localCheck();
        MvLog.debug(TAG, "isServiceAvailable, return %s", result);
        return result;
    }

    private static boolean localCheck() {
        AccountHelper.setCurUserId(); // must keep as the first statement, so the current userId is set before the account check
        // All four must hold: not an international build, not a tablet, an account present and the
        // market package installed; nothing is cached, so every call checks again.
        return !Build.IS_INTERNATIONAL_BUILD &&
                !DeviceHelper.isPad() && // forbidden pad
                AccountHelper.hasAccount() &&
                VipUtils.isAppInstalled(MARKET_PACKAGE);
    }

    public static void setMessengerService(VipMessengerService msgService) {
        sMsgService.set(msgService);
    }

    /**
     * Process account change, including login and logout event.
     */
    public static void onAccountChange(int accountEvent) {
        // Only the value 2 starts the center; every other value, including unknown ones, stops it.
        if (accountEvent == 2) {
            start();
        } else {
            stop();
        }
    }

    public static void start() {
        // Checked before the flag is set, so a failed check leaves the center stopped and a later
        // call can try again.
        if (!localCheck()) {
            MvLog.info(TAG, "CommandCenter.start aborts, localCheck fail");
            return;
        }

        if (sInit.compareAndSet(false, true)) {
            boolean inMainThread = VipUtils.isInMainThread();
            MvLog.debug(TAG, "CommandCenter.start, isMainThread = %s", inMainThread);
            // sInit is already true here, so runInEventThread does not re-enter start; this task
            // is queued before the one from initialize, so CacheManager.init runs first on the
            // single worker thread.
            runInEventThread(new Runnable() {
                @Override
                public void run() {
                    CacheManager.init();
                }
            });

            broadcastEvent(4, new VipResponse(0,
                    true));

            initialize();

            ShortcutUtils.updateShortcut();
        }
    }

    public static boolean isStarted() {
        return sInit.get();
    }

    public static void stop() {
        if (sInit.compareAndSet(true, false)) { // Already stopped, do nothing
            sQueryAvailability.set(false);

            // Queues the teardown on the event thread without starting the center again.
            uninitialize();
            // Every current handler, persistent ones included, is told of the change, but only
            // non-persistent ones are unregistered.
            clearHandlers();

            CacheManager.reset();

            NotificationManager notificationManager = (NotificationManager) MiVipAppDelegate.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app has posted.
            notificationManager.cancelAll();

            ShortcutUtils.updateShortcut();
        }
    }

    public static void join(VipProcessor handler) {
        sHandlers.add(handler);
    }

    public static void leave(VipProcessor handler) {
        sHandlers.remove(handler);
    }

    public static void sendSimpleRequest(VipRequest request) {
        sendEvent(CommandType.Request, request);
    }

    public static void sendResult(VipRequest req, VipResponse res, String jsonData) {
        // With no JSON, such as null or an empty string, the response value is serialized instead.
        if (TextUtils.isEmpty(jsonData)) {
            jsonData = JsonParser.toJson(res.value);
        }
        // Params go in as request then response, the order CommandHelper reads for Result
        // commands.
        sendEventWithJson(CommandType.Result, jsonData, req, res);
    }

    public static void sendEventWithJson(CommandType type, final String jsonStr, final Object ... params) {
        runInEventThread(new Runnable() {
            @Override
            public void run() {
                handleNewCommand(new Command(null, jsonStr, type, params));
            }
        });
    }

    public static void sendEvent(CommandType type, Object ... params) {
        runInEventThread(new Runnable() {
            @Override
            public void run() {
                handleNewCommand(new Command(null, type, params));
            }
        });
    }

    static void runInEventThread(Runnable runnable) {
        // If start aborts because localCheck fails, the task is still queued and runs on the
        // worker thread.
        if (!isStarted()) {
            // CommandCenter is started lazily on first use
            start();
        }
        sThread.execute(runnable);
    }

    public static void updateAndNotifyDataChange(RequestType type, Object value) {
        // Caches first so the Result event queued next carries the value already stored.
        CacheManager.cacheData(type, value, null);
        notifyUIDataUpdated(type, value);
    }

    public static void notifyUIDataUpdated(RequestType type, Object value) {
        // Skips the pre-processor chain, so DataPreProcessor.onResult does not cache or broadcast
        // this value again.
        sendEventToVipProcessor(CommandType.Result, VipRequest.buildRequest(type), new VipResponse(0, value));
    }

    public static void sendEventToVipProcessor(CommandType type, final Object... params) {
        runInEventThread(new Runnable() {
            @Override
            public void run() {
                handleCommandByVipProcessor(new Command(null, type, params));
            }
        });
    }

    public static void sendCommand(final Command cmd) {
        // Drops null commands and commands whose sender is not a registered handler.
        if (cmd != null && sHandlers.contains(cmd.sender)) {
            runInEventThread(new Runnable() {
                @Override
                public void run() {
                    handleNewCommand(cmd);
                }
            });
        }
    }

    public static void broadcastEvent(int eventType, VipResponse res) {
        broadcastEvent(eventType, res, null);
    }

    public static void broadcastEvent(int eventType, VipResponse res, String reqId) {
        VipMessengerService service = sMsgService.get();
        if (service != null) {
            // Value sent to clients: the String form when VipUtils.isBuiltIn accepts the value's
            // class, so an accepted 5 goes out as "5"; the object itself only for event types 16
            // and 64; otherwise null.
            Object value = null;
            if (res.value != null) {
                if (VipUtils.isBuiltIn(res.value.getClass())) {
                    value = String.valueOf(res.value);
                } else if (eventType == 16
                        || eventType == 64) {
                    value = res.value;
                }
            }
            service.sendMsgToClients(eventType, res.state, value, res.errMsg, reqId);
        }
    }

    private static void initialize() {
        // Runs once per start; on the worker thread the task registers the network monitor and
        // push, tells each pre-processor of the account, then requests data.
        if (sDataInit.compareAndSet(false, true)) {
            runInEventThread(new Runnable() {
                @Override
                public void run() {
                    Context context = MiVipAppDelegate.getApp();
                    sMonitor.register(context);
                    XiaomiVipPushManager.registerPush();
                    for (BaseCommandProcessor processor : sPreProcessors) {
                        processor.onAccountChange(true);
                    }

                    // 86400000 ms is one day; the 7200000 ms used for USER_INFO is two hours.
                    VipModel.updateData(RequestType.SYS_CONFIG, 86400000L, false);
                    VipModel.updateData(RequestType.IP, 86400000L, false);
                    requestCurrentLevelInfo();
                    VipModel.updateData(RequestType.USER_INFO, 7200000L, true);

                    WebCacheManager.deleteUnusedCachedFiles();
                }
            });
        }
    }

    /**
     * Only request specific level info when user level is available.
     */
    private static void requestCurrentLevelInfo() {
        UserInfo info = VipModel.getUserInfo();
        // Uses whatever user info VipModel holds now; with none or an invalid level nothing is
        // requested, and a later USER_INFO result lets DataPreProcessor request the level list.
        if (info != null && VipUtils.isValidLevel(info.level)) {
            VipModel.updateData(RequestHelper.buildLevelListRequest(), 86400000L, false);
            MvLog.info(TAG, "request level list by day.");
        } else {
            MvLog.info(TAG, "no user level, do not request level list.");
        }
    }

    private static void uninitialize() {
        // Only undoes a setup that initialize actually ran.
        if (sDataInit.compareAndSet(true, false)) {
            sThread.execute(new Runnable() {
                @Override
                public void run() {
                    Context context = MiVipAppDelegate.getApp();
                    sMonitor.unregister(context);
                    // Beyond mirroring initialize, teardown also stops every TaskModel checker.
                    TaskModel.stopAllCheckers();
                    XiaomiVipPushManager.unregisterPush();
                    for (BaseCommandProcessor processor : sPreProcessors) {
                        processor.onAccountChange(false);
                    }

                    WebCacheManager.deleteUnusedCachedFiles();
                }
            });
        }
    }

    private static void handleNewCommand(Command newCmd) {
        if (VipUtils.isInMainThread()) { // this method should not be called in main thread
            throw new IllegalStateException("handleNewCommand can not be invoked in main thread");
        }

        // A null command is ignored; otherwise handlers see it only when the whole pre-processor
        // chain lets it through.
        if (newCmd != null) {
            if (preProcessCommand(newCmd)) {
                handleCommandByVipProcessor(newCmd);
            }
        }
    }

    private static void handleCommandByVipProcessor(final Command newCmd) {
        for (final VipProcessor ch : sHandlers) {
            // One UI-thread task per handler, so handlers always run on the UI thread, after this
            // method has returned.
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (sHandlers.contains(ch)) { // Handler may have been removed in the meantime
                        ch.handleCommand(newCmd);
                    }
                }
            });
        }
    }

    private static boolean preProcessCommand(Command cmd) {
        // Example: if TaskPreProcessor returns anything but Continue, DataPreProcessor never sees
        // the command and no VipProcessor gets it; an exception thrown in QueryProcessor is logged
        // and stops delivery the same way.
        for (BaseCommandProcessor processor : sPreProcessors) {
            try {
                processor.onCommand(cmd);
                BaseCommandProcessor.ProcessResult result = processor.getResult();
                if (result == BaseCommandProcessor.ProcessResult.Continue) {
                    continue;
                }
            } catch (Exception e) {
                MvLog.warn(TAG, "CommandCenter.preProcessCommand failed: %s, processor = %s, cmd = %s", e, processor, cmd);
            }
            // any result other than Continue, or a failure, stops the delivery
            return false;
        }
        return true;
    }

    private static void clearHandlers() {
        List<VipProcessor> list = new ArrayList<>();
        for (VipProcessor processor : sHandlers) {
            if (!processor.isPersistent()) {
                list.add(processor);
            }
        }
        // Snapshot taken before removal, so non-persistent handlers still get
        // onAccountChange(false) even though they are out of sHandlers by the time the UI task
        // runs.
        final List<VipProcessor> listCopy = new ArrayList<>(sHandlers);
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                for (VipProcessor processor : listCopy) {
                    processor.onAccountChange(false);
                }
            }
        });
        sHandlers.removeAll(list);
    }

    private static class CommandThread {
        /**
         * One worker thread, so queued tasks run one at a time in submission order.
         */
        ExecutorService mService = Executors.newSingleThreadExecutor();

        void execute(final Runnable task) {
            if (task != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions are logged with their stack trace and do not propagate into
                        // the executor.
                        try {
                            task.run();
                        } catch (Exception e) {
                            MvLog.warn(TAG, "CommandThread task fail, %s" , e);
                            MvLog.printStackTraces(e.getStackTrace(), TAG);
                        }
                    }
                };

                mService.execute(runnable);
            }
        }
    }
}
