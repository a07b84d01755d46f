/*
 * Shows toasts through the application context from any thread, hopping to the UI thread when
 * called from another one. A repeat of the last shown text is dropped and only logged while
 * ClickFrequencyChecker, built with a 3000 ms window, reports calls as too frequent.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.vip.MiVipAppDelegate;

import java.util.concurrent.TimeUnit;

public class ToastUtil {

    private static final Object TAG = "ToastUtil";

    private static ClickFrequencyChecker sFrequencyChecker = new ClickFrequencyChecker((int) TimeUnit.SECONDS.toMillis(3));
    /**
     * Text of the last toast actually shown; it is read and written only on the main thread.
     */
    private static String sLastToast;

    public static void show(int msgId) {
        show(getContext().getString(msgId));
    }

    /** 展示信息 */
    public static void show(final String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void show(final String msg, final int length) {
        //  判断是否在主线程中
        if (!VipUtils.isInMainThread()) {
            // Re-enters show() on the UI thread, where the empty check and the duplicate filter
            // then run.
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    show(msg, length);
                }
            });
        } else {
            if (TextUtils.isEmpty(msg)) {
                return;
            }

            // isTooFrequent() is evaluated only when the text matches the last one, because &&
            // short-circuits; a different message is always shown.
            if (TextUtils.equals(sLastToast, msg) && sFrequencyChecker.isTooFrequent()) {
                MvLog.info(TAG, "discard frequent toast %s", msg);
            } else {
                Toast.makeText(getContext(), msg, length).show();
                MvLog.info(TAG, "show toast %s", msg);
                sLastToast = msg;
            }
        }
    }

    public static void show(int msgId, Object... formatArgs) {
        String msg = getContext().getString(msgId, formatArgs);
        show(msg);
    }

    /**
     * 展示长的toast
     */
    public static void showLong(int msgId, Object... formatArgs) {
        show(getContext().getString(msgId, formatArgs), Toast.LENGTH_LONG);
    }

    private static Context getContext() {
        return MiVipAppDelegate.getApp();
    }
}
