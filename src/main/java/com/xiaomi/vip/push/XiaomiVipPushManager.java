/*
 * Registers, subscribes and unregisters the app with Mi Push, and turns incoming push messages
 * into data refreshes. registerPush starts registration on a worker thread, in the main process
 * only. mRegistering then makes later calls do nothing until unregisterPush or a failed register
 * result clears it. After the push receiver reports a successful register, subscribePush sets an
 * alias built from a hash of the current account name. handlePushMessageFromIntent only acts on
 * messages whose alias equals that same value. The SDK logger is installed on register and removed
 * on unregister.
 */
package com.xiaomi.vip.push;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class XiaomiVipPushManager {
    private static final String TAG = "XiaomiVipPushManager";
    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private static final String EXTRA_INTENT_URI = "intent_uri";
    private static final String ALIAS_PREFIX = "vip_";
    /**
     * Aliases take the form vip_ followed by the hash of the account name; getAlias fills the
     * placeholder.
     */
    private static final String ALIAS_FORMAT = ALIAS_PREFIX + "%s";

    // Ensures registerPush only registers once until it is unregistered
    private static final AtomicBoolean mRegistering = new AtomicBoolean(false);

    public static void registerPush() {
        MvLog.debug(TAG, "XiaomiVipPushManager.registerPush");
        if (VipUtils.isMainProcess()) {
            MvLog.debug(TAG, "XiaomiVipPushManager.registerPush, isMainProcess = true");
            setLogger();
            runInThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked inside the worker task, so two quick calls still
                    // register only once. After a failed register the flag stays true until the
                    // receiver calls setRegisterStatus(false).
                    if (mRegistering.compareAndSet(false, true)) {
                        MvLog.info(TAG, "Register Mi Push");
                        MiPushClient.registerPush(context(), APP_ID, APP_KEY);
                    }
                }
            });
        }
    }

    public static void subscribePush() {
        if (VipUtils.isMainProcess()) {
            final String alias = getAlias();
            // No alias is set when no account is signed in, because getAlias then returns an empty
            // string.
            if (!TextUtils.isEmpty(alias)) {
                runInThread(new Runnable() {
                    @Override
                    public void run() {
                        MiPushClient.setAlias(context(), alias, null);
                    }
                });
            }
        }
    }

    /**
     * Returns the vip_-prefixed hash of the signed-in account name, or an empty string when there
     * is no account. The same value is used both to set the alias and to match incoming messages.
     */
    public static String getAlias() {
        String alias;
        Account account = AccountHelper.getAccount();
        if (account == null) {
            alias = "";
            MvLog.debug(TAG, "No account on subscribing push");
        } else {
            alias = VipUtils.formatEnglish(ALIAS_FORMAT, StringUtils.md5(account.name));
            MvLog.debug(TAG, "getAlias, alias = %s", alias);
        }

        return alias;
    }

    /**
     * The receiver calls this with the register command's result. False lets the next registerPush
     * try again; true keeps later register calls from repeating.
     */
    public static void setRegisterStatus(boolean registed) {
        mRegistering.set(registed);
    }

    public static void unregisterPush() {
        // Runs only if a registration is recorded, so unregistering twice, or before registering,
        // does nothing.
        if (VipUtils.isMainProcess() && mRegistering.compareAndSet(true, false)) {
            MvLog.debug(TAG, "XiaomiVipPushManager.unregisterPush");
            unsetLogger();
            runInThread(new Runnable() {
                @Override
                public void run() {
                    MvLog.info(this, "Unregister push");
                    MiPushClient.unregisterPush(context());
                }
            });
        }
    }

    public static void handlePushMessageFromIntent(Intent intent) {
        MiPushMessage msg = (MiPushMessage) intent.getSerializableExtra("key_message");
        if (msg != null) {
            MvLog.debug(TAG, "handlePushMessageFromIntent, title = %s, content = %s, " +
                    "EXTRA_INTENT_URI = %s", msg.getTitle(), msg.getContent(),
                    msg.getExtra() == null ? null : msg.getExtra().get(EXTRA_INTENT_URI));

            String alias = msg.getAlias();
            // Messages addressed to a different alias, or carrying a null alias, are dropped, so
            // only pushes meant for the current account trigger a refresh.
            if (getAlias().equals(alias)) {
                Map<String, String> extra = msg.getExtra();
                if (extra != null) {
                    String intentUri = extra.get(EXTRA_INTENT_URI);
                    MvLog.debug(TAG, "handlePushMessageFromIntent, intentUri = %s", intentUri);
                    if (intentUri == null) {
                        return;
                    }
                    // The checks run in order, and the first action name found in the URI decides
                    // the one request that is sent; a URI naming none of them sends nothing.
                    if (intentUri.contains("com.xiaomi.vip.action.VIP_LEVEL_LIST")) {
                        CommandCenter.sendSimpleRequest(RequestHelper.buildLevelListRequest().setRef(TAG));
                    } else if (intentUri.contains("com.xiaomi.vip.action.VIP_TASK_LIST")) {
                        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.CLASSIFIED_TASK).setRef(TAG));
                    } else if (intentUri.contains("com.xiaomi.vip.action.VIP_AWARD_LIST")) {
                        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.USER_AWARD).setRef(TAG));
                    }
                }
            }
        }
    }

    protected static void unsetLogger() {
        Logger.setLogger(context(), null);
    }

    protected static void setLogger() {
        // Forwards SDK log lines to MvLog: lines with a throwable go to error and the rest go to
        // info. Tags set by the SDK are ignored.
        LoggerInterface logger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
            }
            @Override
            public void log(String content, Throwable t) {
                MvLog.error(TAG, content, t);
            }
            @Override
            public void log(String content) {
                MvLog.info(TAG, content);
            }
        };
        Logger.setLogger(context(), logger);
    }

    private static Context context() {
        return MiVipAppDelegate.getApp();
    }

    private static void runInThread(Runnable task) {
        RunnableHelper.runInWorkerThread(task);
    }
}
