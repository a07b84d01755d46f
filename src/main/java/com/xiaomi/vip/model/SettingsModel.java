/*
 * Keeps the user's three boolean VIP settings on the server and mirrors them locally. LOAD_SETTING
 * and SAVE_SETTING requests go out through CommandCenter, and their results come back to
 * SettingsResponseProcessor.onResult. A failed save is stored as JSON in a preference. On the next
 * initialize, that stored copy is compared by updateTime with the server's copy, and it is sent
 * again if it is newer. Each preference write is counted until its edit callback fires. The class
 * also clears caches, builds the version string and creates the desktop shortcut.
 */
package com.xiaomi.vip.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.data.VipDataPref;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SettingsInfo;
import com.xiaomi.vip.ui.indexpage.InternalActionController;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.DeviceHelper;
import com.xiaomi.vip.utils.FileServerImageLoader;
import com.xiaomi.vip.utils.FileServerUtil;
import com.xiaomi.vip.utils.LogHelpers;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.VipUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SettingsModel {
    private static final String KEY_AUTO_CHECK_DESK_TOP_SHORTCUTS = "AutoCheckDesktopShortcuts";
    private static final String KEY_NOT_SHOW_IN_ALL_LEADERBOARD = "NotShowInAllLeaderboard";
    private static final String KEY_NOT_SHOW_IN_WEEK_LEADERBOARD = "NotShowInWeekLeaderboard";
    public static final boolean DEFAULT_AUTO_CREATE_DESKTOP_SHORTCUT = false;
    public static final boolean DEFAULT_NOT_SHOW_IN_OVERALL_RANKINGS = false;
    public static final boolean DEFAULT_NOT_SHOW_IN_WEEKLY_RANKINGS = false;

    /**
     * isSame compares only these keys. A merged request map with at least KEYS.length entries is
     * treated as complete in onResult.
     */
    private static final String[] KEYS = {
            KEY_AUTO_CHECK_DESK_TOP_SHORTCUTS, KEY_NOT_SHOW_IN_ALL_LEADERBOARD,
            KEY_NOT_SHOW_IN_WEEK_LEADERBOARD
    };
    /**
     * promptShortcutCreation waits this long (1000 ms) before checking whether the shortcut
     * appeared.
     */
    private static final long CHECK_SHORTCUT_DELAY = TimeUnit.SECONDS.toMillis(1);
    private static final String SETTINGS_PREFERENCE_NAME = "SettingsPreference";
    /**
     * Holds the JSON of the last failed save, including its updateTime, until a later save
     * succeeds.
     */
    private static final String SAVE_SETTING_KEY = "settingWithTime";
    /**
     * getVersion replaces this text with VER_STABLE in the package version name on stable MIUI
     * builds.
     */
    private static final String VER_DEV = "dev";
    private static final String VER_STABLE = "stable";

    /**
     * Static so isForbidWeeklyRank can read it without an instance; it holds whatever the most
     * recent LOAD_SETTING returned, null included, or a copy of the last complete saved map.
     */
    private static SettingsInfo mLoadedSettingsInfo;
    /**
     * Counts preference writes that have started but not yet reported onSetDone.
     */
    private final OnSaveListener mOnSaveListener;
    private final SettingsResponseProcessor mSettingsResponseProcessor;
    private OnSettingsListener mOnSettingsListener;
    /**
     * A single reused object. createSettingsInfo clears its map for each change, so a save request
     * carries only the changed keys until onResult merges the loaded values back in.
     */
    private SettingsInfo mRequestingSettingsInfo;
    /**
     * Set from the stored failed save in flushRequestIfNeed, and cleared after a non-null load or
     * a successful save.
     */
    private SettingsInfo mPendingSettingsInfo;
    private VipDataPref mPref;
    private static final String SETTING_KEY = "setting";

    public SettingsModel() {
        mOnSaveListener = new OnSaveListener();
        mSettingsResponseProcessor = new SettingsResponseProcessor();
        mPref = new VipDataPref(SETTINGS_PREFERENCE_NAME, false, true);
        // Registering the listener lets every finished preference edit decrement the pending-write
        // counter.
        mPref.setDataEditListener(mOnSaveListener);
    }

    public void setOnSettingsListener(OnSettingsListener listener) {
        mOnSettingsListener = listener;
    }

    /**
     * Either branch sends exactly one LOAD_SETTING request: flushRequestIfNeed sends it itself
     * when it returns true. The processor is started before that request is sent.
     */
    public void initialize() {
        mSettingsResponseProcessor.start();
        if (!flushRequestIfNeed()) {
            loadSetting();
        }
    }

    public boolean isInitialized() {
        return mSettingsResponseProcessor.isStarted();
    }

    /**
     * Dropping the listener stops onResult from reloading or notifying the UI after stop.
     */
    public void unInitialize() {
        mSettingsResponseProcessor.stop();
        setOnSettingsListener(null);
    }

    public static SettingsInfo getLoadedSettingsInfo(){
        return mLoadedSettingsInfo;
    }

    private void loadSetting() {
        // The result is handled in SettingsResponseProcessor.onResult under LOAD_SETTING.
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.LOAD_SETTING));
    }

    private boolean isAutoCreateDeskTopShortcut(SettingsInfo info) {
        return getValueInMap(info, KEY_AUTO_CHECK_DESK_TOP_SHORTCUTS,
                DEFAULT_AUTO_CREATE_DESKTOP_SHORTCUT);
    }

    public void setAutoCreateDeskTopShortcut(boolean autoCreate) {
        // The request map holds only this key plus whatever onResult later merges in.
        setValueOfKey(KEY_AUTO_CHECK_DESK_TOP_SHORTCUTS, autoCreate);
    }

    public boolean isRejectOverallRank(SettingsInfo info) {
        return getValueInMap(info, KEY_NOT_SHOW_IN_ALL_LEADERBOARD,
                DEFAULT_NOT_SHOW_IN_OVERALL_RANKINGS);
    }

    public static boolean isForbidWeeklyRank() {
        // Returns false while nothing has been loaded, or when the last load returned null.
        SettingsInfo info = getLoadedSettingsInfo();
        return info != null
                && getValueInMap(info, KEY_NOT_SHOW_IN_WEEK_LEADERBOARD,
                        DEFAULT_NOT_SHOW_IN_WEEKLY_RANKINGS);
    }

    private void onSaveFailed() {
        // Only saves built by createSettingsInfo leave a requesting info, so there is nothing to
        // persist without one.
        if (mRequestingSettingsInfo == null) {
            MvLog.error(this, "Unexpected occasion : request not sent by us : should be sent by us!");
            return;
        }

        // The counter is raised before the write, so flushRequestIfNeed sees the write as pending
        // until onSetDone fires.
        mOnSaveListener.addOperationRef();
        mPref.setString(SAVE_SETTING_KEY, JsonParser.toJson(mRequestingSettingsInfo));
    }

    private void onSaveSucceeded() {
        mPref.remove(SAVE_SETTING_KEY);

        mOnSaveListener.addOperationRef();
        // The stored failed save has been replaced by a successful one, so nothing remains to
        // reconcile.
        mPendingSettingsInfo = null;
    }

    /**
     * Returns true only when a stored failed save with updateTime > 0 exists and no preference
     * writes are pending; it then sends LOAD_SETTING so onSettingLoaded can compare the two
     * copies. A stored copy without a time is still parsed into mPendingSettingsInfo, but
     * onSettingLoaded ignores it.
     */
    private boolean flushRequestIfNeed() {
        if (mOnSaveListener.hasPendingOperations()) {
            MvLog.error(this, "has pending operations %s", mOnSaveListener.getPendingOperations());
            return false;
        }

        String json = mPref.getString(SAVE_SETTING_KEY);
        if (StringUtils.isEmpty(json)) {
            return false;
        }

        mPendingSettingsInfo = JsonParser.parseJsonObject(json, SettingsInfo.class);
        if (containsTime(mPendingSettingsInfo)) {
            loadSetting();
            return true;
        }

        return false;
    }

    /**
     * Example: stored updateTime 200 and server updateTime 100 with differing maps, so getLatest
     * picks the stored copy, which is resent and used for the shortcut check. With equal times the
     * stored copy also wins. A null result changes nothing and keeps the pending copy.
     */
    private void onSettingLoaded(SettingsInfo serverResult) {
        if (serverResult != null) {
            MvLog.info(this, "loaded server settings %s, time %s",
                    LogHelpers.MapFormatter.obtain(serverResult.userSettingMap), serverResult.updateTime);

            boolean bothLoadedLocal = containsTime(mPendingSettingsInfo)
                    && containsTime(serverResult);
            SettingsInfo info = serverResult;
            if (bothLoadedLocal && !isSame(mPendingSettingsInfo, serverResult)) {
                // latest info should be saved
                SettingsInfo latestInfo = getLatest(serverResult, mPendingSettingsInfo);
                if (latestInfo == mPendingSettingsInfo) {
                    info = mPendingSettingsInfo;
                    sendSettingRequest(info);
                }
            }

            SettingsInfo finalInfo = info;

            if (isAutoCreateDeskTopShortcut(finalInfo)) {
                MvLog.info(this, "create desktop shortcut");
                createDesktopShortcut(false);
            }
            mPendingSettingsInfo = null;
        }
    }

    private static boolean containsTime(SettingsInfo info) {
        // A missing or non-positive updateTime counts as having no time.
        return info != null && info.updateTime > 0;
    }

    private static SettingsInfo getLatest(SettingsInfo info1, SettingsInfo info2) {
        // Ties go to info2; onSettingLoaded passes the stored copy as info2.
        return info1.updateTime <= info2.updateTime ? info2 : info1;
    }

    private static boolean isSame(SettingsInfo info1, SettingsInfo info2) {
        // Only the three KEYS are compared; other keys are ignored, and a null map reads as every
        // value null.
        if (info1 == null || info2 == null) {
            return false;
        }

        Map<String, Boolean> map1 = info1.userSettingMap;
        Map<String, Boolean> map2 = info2.userSettingMap;
        for (String key : KEYS) {
            Boolean first = map1 == null ? null : map1.get(key);
            Boolean second = map2 == null ? null : map2.get(key);
            if (!isSameValue(first, second)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSameValue(Boolean first, Boolean second) {
        // A null value equals FALSE, so (null, FALSE) matches while (TRUE, null) does not.
        if (first == Boolean.TRUE) {
            return second == Boolean.TRUE;
        }

        return second == null || second == Boolean.FALSE;
    }

    public void rejectRank(boolean reject) {
        // Both leaderboard keys are always written together with the same value.
        SettingsInfo info = createSettingsInfo();
        Map<String, Boolean> argValue = info.userSettingMap;
        argValue.put(KEY_NOT_SHOW_IN_WEEK_LEADERBOARD, reject);
        argValue.put(KEY_NOT_SHOW_IN_ALL_LEADERBOARD, reject);
        sendSettingRequest(info);
    }

    private void sendSettingRequest(SettingsInfo info) {
        // The whole SettingsInfo, updateTime included, is serialized into the single "setting"
        // parameter.
        Map<String, String> requestArgs = ContainerUtil.createMap(0);
        String value = JsonParser.toJson(info);
        requestArgs.put(SETTING_KEY, value);
        MvLog.debug(this, "send settings request: set %s", value);
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.SAVE_SETTING)
                .setParamsInMap(requestArgs));
    }

    public static boolean getValueInMap(SettingsInfo info, String key, boolean defaultValue) {
        // The default applies only when info is null or its map is empty. A non-empty map without
        // the key gives false, so default true with a map of {other: true} returns false.
        if (info == null || ContainerUtil.isEmpty(info.userSettingMap)) {
            return defaultValue;
        }
        Boolean autoCreate = info.userSettingMap.get(key);
        return autoCreate != null && autoCreate == Boolean.TRUE;
    }

    private void setValueOfKey(String key, boolean autoCreate) {
        SettingsInfo info = createSettingsInfo();
        Map<String, Boolean> argValue = info.userSettingMap;
        argValue.put(key, autoCreate);
        sendSettingRequest(info);
    }

    private SettingsInfo createSettingsInfo() {
        // The same object is reused, so its previous keys are wiped before the new change goes in.
        if (mRequestingSettingsInfo != null && ContainerUtil.hasData(mRequestingSettingsInfo.userSettingMap)) {
            mRequestingSettingsInfo.userSettingMap.clear();
        }
        mRequestingSettingsInfo = mRequestingSettingsInfo == null ? new SettingsInfo()
                : mRequestingSettingsInfo;
        SettingsInfo info = mRequestingSettingsInfo;
        if (info.userSettingMap == null) {
            info.userSettingMap = ContainerUtil.createMap(0);
        }
        // The current time lets getLatest order this change against the server's copy if the save
        // has to be stored after a failure.
        info.updateTime = System.currentTimeMillis();
        return info;
    }

    /**
     * Clearing runs on a background thread and the runnable is posted to the UI thread afterwards.
     * The outdated-flag loop below runs at once on the calling thread, so those flags can be set
     * before the clearing has finished.
     */
    public static void cleanCache(final Runnable runnable) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                VipModel.clearCache();
                CacheManager.clear();
                PicassoWrapper.clearCache(true);
                FileServerImageLoader.cleanCache();
                FileServerUtil.cleanCache();
                InternalActionController.clearPermission();
                if (runnable != null) {
                    RunnableHelper.runInUIThread(runnable);
                }
            }
        });

        // Every RequestType constant is marked outdated, not only the ones backed by the cleared
        // caches.
        Object[] elements = RequestType.class.getEnumConstants();
        for (Object e : elements) {
            if (e instanceof RequestType) {
                MvLog.info(SettingsModel.class, "set out dated flag for %s", e);
                VipModel.setOutDatedFlag((RequestType) e);
            }
        }
    }

    /**
     * Returns "" when package info is unavailable. With versionName "1.2-dev" on a MIUI version
     * containing "stable" in any case, the result is "1.2-stable".
     */
    public String getVersion() {
        final String MIUI_VERSION = DeviceHelper.MIUI_VERSION;
        Context ctx = MiVipAppDelegate.getApp();
        final String packageName = ctx.getPackageName();
        PackageInfo packageInfo = VipUtils.getPackageInfo(packageName);
        String v = "";
        if (packageInfo != null) {
            v = packageInfo.versionName;
            if (MIUI_VERSION != null && MIUI_VERSION.toLowerCase().contains(VER_STABLE)) {
                // only use stable when MIUI version indicates stable version
                v = v.replace(VER_DEV, VER_STABLE);
            }
        }
        return v;
    }

    /**
     * The counter goes up before a preference write and down when onSetDone reports it finished; a
     * positive count means writes are still outstanding.
     */
    private static class OnSaveListener extends VipDataPref.OnDataEditHandler {
        private int mOperationOnGoing = 0;

        void addOperationRef() {
            mOperationOnGoing++;
        }

        boolean hasPendingOperations() {
            return mOperationOnGoing > 0;
        }

        int getPendingOperations() {
            return mOperationOnGoing;
        }

        @Override
        public void onSetDone(String key, Object newValue) {
            mOperationOnGoing--;
        }
    }

    /**
     * An inner class, so it reads and updates the model's fields directly on each result.
     */
    private class SettingsResponseProcessor extends VipProcessor {
        private boolean mIsStarted;

        @Override
        public void onResult(RequestType type, String json, VipResponse response,
                Object... requestParams) {
            if (type == RequestType.LOAD_SETTING) {
                // The static copy is replaced before onSettingLoaded runs, including with null
                // when the response has no value.
                SettingsInfo loadedInfo = (SettingsInfo) response.value;
                SettingsModel.mLoadedSettingsInfo = loadedInfo;
                onSettingLoaded(loadedInfo);
                if (mOnSettingsListener != null) {
                    mOnSettingsListener.onLoaded(loadedInfo);
                }
            } else if (type == RequestType.SAVE_SETTING) {
                if (response.isSuccess()) {
                    onSaveSucceeded();
                    // onSaved is skipped when the save was not started through createSettingsInfo.
                    if (mOnSettingsListener != null && mRequestingSettingsInfo != null) {
                        mOnSettingsListener.onSaved(mRequestingSettingsInfo);
                    }
                } else {
                    onSaveFailed();
                    MvLog.info(this, "load old settings data from server on failed.");
                }
                // Keys in the loaded settings that are missing from the request map are copied
                // into it. Example: request {Week: true, All: true} with loaded {Auto: true, Week:
                // false, All: false} leaves {Auto}, and the request map then holds three keys.
                if (hasData(mLoadedSettingsInfo) && hasData(mRequestingSettingsInfo)) {
                    Set<String> set = mRequestingSettingsInfo.userSettingMap.keySet();
                    // copy, so that the loaded settings map itself is left untouched
                    Set<String> loadedKeySet = new HashSet<>(mLoadedSettingsInfo.userSettingMap.keySet());
                    // removeAll is true only when the two maps share a key; a request of {Auto}
                    // against loaded {Week, All} merges nothing and falls through to the reload.
                    if (loadedKeySet.removeAll(set)) {
                        if (ContainerUtil.hasData(loadedKeySet)) {
                            for (String key : loadedKeySet) {
                                mRequestingSettingsInfo.userSettingMap.put(key, mLoadedSettingsInfo.userSettingMap.get(key));
                            }
                        }
                    }

                    // A complete map updates the static copy only on success, through a JSON round
                    // trip so the two objects share no map. On failure the listener still receives
                    // the requested values.
                    if (mRequestingSettingsInfo.userSettingMap.size() >= KEYS.length) {
                        if (response.isSuccess()) {
                            SettingsModel.mLoadedSettingsInfo = JsonParser.parseJsonObject(
                                    JsonParser.toJson(mRequestingSettingsInfo), SettingsInfo.class);
                        }
                        if (mOnSettingsListener != null) {
                            mOnSettingsListener.onLoaded(mRequestingSettingsInfo);
                        }
                        return;
                    }
                }
                // An incomplete merge, or missing data, is resolved by reloading from the server,
                // but only while a listener is attached.
                if (mOnSettingsListener != null) {
                    loadSetting();
                }
            }
        }

        private boolean hasData(SettingsInfo info) {
            return info != null && ContainerUtil.hasData(info.userSettingMap);
        }

        @Override
        public void start() {
            // The flag makes repeated start and stop calls harmless and backs isInitialized.
            if (!mIsStarted) {
                super.start();
                mIsStarted = true;
            }
        }

        public boolean isStarted() {
            return mIsStarted;
        }

        @Override
        public void stop() {
            if (mIsStarted) {
                super.stop();
                mIsStarted = false;
            }
        }
    }

    public interface OnSettingsListener {
        void onLoaded(SettingsInfo info);

        void onSaved(SettingsInfo settings);
    }

    /**
     * 创建桌面快捷方式
     */
    public void createDesktopShortcut(final boolean isManually) {
        // The check and creation run in the background. Toasts appear only for manual calls;
        // onSettingLoaded passes false, so automatic creation is silent.
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                Context context = MiVipAppDelegate.getApp();
                MvLog.info(SettingsModel.this, "shortcut creation entry manually %s", isManually);
                ShortcutUtils.ShortCutInfo shortCutInfo = ShortcutUtils.checkShortcut(context);
                if (shortCutInfo.existed) {
                    MvLog.info(SettingsModel.this, "shortcut already existed");
                    if (isManually) {
                        ToastUtil.show(R.string.desktop_shortcut_existed);
                    }
                } else {
                    MvLog.info(SettingsModel.this, "check and create shortcut if not");
                    ShortcutUtils.createShortcut();
                    if (isManually) {
                        promptShortcutCreation(context);
                    }
                }
            }
        });
    }

    private void promptShortcutCreation(final Context context) {
        // The shortcut is checked again on the UI thread after one second, and a toast reports
        // whether it now exists.
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                ShortcutUtils.ShortCutInfo shortCutInfo = ShortcutUtils.checkShortcut(context);
                ToastUtil.show(shortCutInfo.existed ? R.string.desktop_shortcut_created : R.string.desktop_shortcut_fail);
            }
        }, CHECK_SHORTCUT_DELAY);
    }

}
