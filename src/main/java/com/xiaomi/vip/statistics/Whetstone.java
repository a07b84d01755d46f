/*
 * Counts screen unlocks in a process-wide counter while a receiver for ACTION_USER_PRESENT is
 * registered. On request it records the running total as event 1 through StatisModel on a
 * background thread. bind and unbind add and remove that single receiver.
 */
package com.xiaomi.vip.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.vip.utils.RunnableHelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Screen unlocks (event 1), counted from ACTION_USER_PRESENT while bound.
 */
public class Whetstone {
    static final long EVENT_UNLOCK = 1L;
    /**
     * Counts from class load onward; unbind does not clear it, so a later bind continues from the
     * old total.
     */
    private static final AtomicLong sUnlockCount = new AtomicLong();
    private static BroadcastReceiver sReceiver;

    public static synchronized boolean bind(Context app) {
        // Repeated bind calls register only one receiver, and the result is always true.
        if (sReceiver == null) {
            sReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sUnlockCount.incrementAndGet();
                }
            };
            app.registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
        return true;
    }

    public static synchronized void unbind(Context app) {
        if (sReceiver != null) {
            app.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    /**
     * Records the unlocks counted so far; nothing while unbound.
     */
    public static synchronized void collectUnlockCount(final boolean force) {
        if (sReceiver != null) {
            // Read here, so the background task records the value at call time and not later
            // unlocks.
            final long count = sUnlockCount.get();
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    StatisModel.recordEvent(EVENT_UNLOCK, count, force);
                }
            });
        }
    }
}
