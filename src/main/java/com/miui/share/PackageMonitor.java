package com.miui.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Calls onSomePackagesChanged whenever an app is added, removed, changed or replaced (and, when
 * asked, when apps on external storage come or go), on the given looper.
 */
public class PackageMonitor {
    private Context mRegisteredContext;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSomePackagesChanged();
        }
    };

    public void register(Context context, Looper thread, boolean externalStorage) {
        mRegisteredContext = context;
        Handler handler = new Handler(thread);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");
        context.registerReceiver(mReceiver, packageFilter, null, handler);
        if (externalStorage) {
            IntentFilter storageFilter = new IntentFilter();
            storageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            storageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            context.registerReceiver(mReceiver, storageFilter, null, handler);
        }
    }

    public void unregister() {
        if (mRegisteredContext != null) {
            mRegisteredContext.unregisterReceiver(mReceiver);
            mRegisteredContext = null;
        }
    }

    public void onSomePackagesChanged() {
    }
}
