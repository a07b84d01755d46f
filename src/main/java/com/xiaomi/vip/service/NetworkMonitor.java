package com.xiaomi.vip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.CommandType;
import com.xiaomi.vip.utils.MvLog;

import miui.cloud.util.NetworkUtils;

/**
 * Listens for connectivity changes while the command center runs and sends them as
 * {@link CommandType#Network} events.
 */
public class NetworkMonitor extends BroadcastReceiver {
    private boolean mRegistered;

    public synchronized void register(Context context) {
        if (!mRegistered) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
    }

    public synchronized void unregister(Context context) {
        if (mRegistered) {
            context.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        NetworkEvent event = NetworkUtils.isNetworkConnected(context) ? NetworkEvent.Connected : NetworkEvent.Disconnected;
        MvLog.debug(this, "network changed: %s", event);
        CommandCenter.sendEvent(CommandType.Network, event);
    }
}
