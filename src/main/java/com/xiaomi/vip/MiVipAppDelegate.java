/*
 * Holds the Application in a static field and sets up the app on create. Logging and a chained
 * default uncaught-exception handler are installed in every process. The main process also logs
 * the version code, starts CommandCenter 100 ms later on the UI thread, starts statistics, warms
 * up Picasso and initializes the settings model, while other processes only load the web cache
 * asset list. onTerminate stops the main-process services, and onTrimMemory clears caches under
 * memory pressure.
 */
package com.xiaomi.vip;

import android.content.ComponentCallbacks2;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.SettingsModel;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.webcache.WebCacheManager;
import com.xiaomi.vip.protocol.SettingsInfo;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.StatisController;
import com.xiaomi.vip.utils.VipUtils;

import miui.external.ApplicationDelegate;

public class MiVipAppDelegate extends ApplicationDelegate {

    /**
     * Assigned in the constructor, so getApp returns null until the delegate has been built.
     */
    private volatile static Application sApp;

    public static Application getApp() {
        return sApp;
    }

    private SettingsModel mSettingsModel = new SettingsModel();
    /**
     * Each onLoaded and onSaved callback calls unInitialize on the settings model initialized in
     * onCreate.
     */
    private SettingsModel.OnSettingsListener mOnSettingsListener = new SettingsModel.OnSettingsListener() {
        @Override
        public void onLoaded(SettingsInfo settingsInfo) {
            mSettingsModel.unInitialize();
        }

        @Override
        public void onSaved(SettingsInfo justSaved) {
            mSettingsModel.unInitialize();
        }
    };

    MiVipAppDelegate(Application app) {
        sApp = app;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        initLog();

        // we do not need to create those models when we are running as remote process
        if (VipUtils.isMainProcess()) {
            PackageManager packageManager = getPackageManager();
            PackageInfo pi;
            try {
                pi = packageManager.getPackageInfo(getPackageName(), 0);
                if (null != pi) {
                    MvLog.info(this, "XiaomiVip, versionCode = %s",
                            pi.versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MvLog.error(this, "failed to find vip package info %s", e);
            }
            // start the command center after a short delay on the UI thread
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    CommandCenter.start();
                }
            }, 100 /* delay, ms */);
            StatisController.start();
            PicassoWrapper.warmUp();
            // The model is initialized before its listener is attached.
            mSettingsModel.initialize();
            mSettingsModel.setOnSettingsListener(mOnSettingsListener);

            ShortcutUtils.reCreateShortcutIfObsolete();
        } else {
            WebCacheManager.initAssetList();
        }
    }

    private void initLog() {
        MvLog.initializeByDefaultOptions(this);
        setupUEH();
    }

    private void setupUEH() {
        // Captured before the replacement is installed so the new handler can pass each crash on
        // to it.
        final Thread.UncaughtExceptionHandler systemUEH = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                MvLog.error(MiVipAppDelegate.this, "VipFC(thread %s):  %s", thread, throwable);
                MvLog.printStackTraces(throwable.getStackTrace(), "VipFC");
                // If no earlier handler existed, the crash is only logged.
                if (systemUEH != null) {
                    systemUEH.uncaughtException(thread, throwable);
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // stop services
        if (VipUtils.isMainProcess()) {
            CommandCenter.stop();
            StatisController.stop();
            MvLog.close();
            mSettingsModel.unInitialize();
        }
    }

    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);

        // RUNNING_LOW is 10, so RUNNING_CRITICAL (15), UI_HIDDEN (20) and the background levels
        // (40, 60, 80) all clear the cache and uninitialize settings.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            VipModel.clearCache();
            mSettingsModel.unInitialize();
        }

        // An exact match means only level 20 reports the app as invisible; that level has already
        // passed the check above as well.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            VipModel.onAppInvisible();
        }
    }
}
