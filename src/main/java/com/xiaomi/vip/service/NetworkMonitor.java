/*
 * One receiver is registered under two filters, connectivity changes and package additions or
 * removals. register and unregister share mContext under the object lock, so repeated calls
 * register once and unregister only undoes a live registration. onReceive tells the two kinds
 * apart by whether the intent carries a data URI.
 */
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
 * {@link CommandType#Network} events, and for apps installed or removed, sent as
 * {@link CommandType#AppMonitorEvent} events (package name, added).
 */
public class NetworkMonitor extends BroadcastReceiver {
    private Context mContext;

    public synchronized void register(Context context) {
        if (mContext == null) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packages.addDataScheme("package");
            // Both filters belong to this one receiver, so the single unregisterReceiver call
            // removes both.
            context.registerReceiver(this, packages);
            mContext = context;
        }
    }

    public synchronized void unregister(Context context) {
        if (mContext != null) {
            mContext.unregisterReceiver(this); // the context it was registered with
            mContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null) { // an app was installed or removed
            // For a package: URI the scheme-specific part is the package name; a removal sends
            // false.
            CommandCenter.sendEvent(CommandType.AppMonitorEvent, intent.getData().getSchemeSpecificPart(),
                    Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
            return;
        }
        // The connectivity action is sticky, so registering replays the current state at once;
        // that replay is skipped and only later changes are sent.
        if (isInitialStickyBroadcast()) {
            return;
        }
        NetworkEvent event = NetworkUtils.isNetworkConnected(context) ? NetworkEvent.Connected : NetworkEvent.Disconnected;
        MvLog.debug(this, "network changed: %s", event);
        CommandCenter.sendEvent(CommandType.Network, event);
    }
}
