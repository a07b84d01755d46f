/*
 * Runs the settings screen. It inflates preferences from XML, wires their listeners and keeps two
 * checkbox preferences matched to the SettingsInfo from SettingsModel, whose load and save
 * callbacks both end in updateUI. Static maps, built once when the class loads, join server
 * setting names to preference keys. Changing a checkbox without an account starts login, queues
 * the wanted value in mPendingCmd and rejects the change; the command runs once a login result
 * arrives and an account exists. Other preferences clear the cache through a dialog, create a
 * desktop shortcut on demand and show the version.
 */
package com.xiaomi.vip.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.SettingsModel;
import com.xiaomi.vip.protocol.SettingsInfo;
import com.xiaomi.vip.ui.BasePreferenceActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SettingsActivity extends BasePreferenceActivity {
    public static final String REJECT_RANKS = "refuse_rank";
    public static final String VERSION = "version";
    public static final String CREATE_SHORTCUT = "create_shortcut";
    public static final String CLEAN_VIP_CACHE_DLG_KEY = "clean_vip_cache";
    /**
     * Maps each server setting name to a preference key. It is filled in the static block, and the
     * reverse map is derived from it so the two agree.
     */
    private static final Map<String, String> MAPPING_SERVER_KEY_TO_LAYOUT_KEY = ContainerUtil
            .createMap(0);
    private static final Map<String, String> MAPPING_LAYOUT_KEY_TO_SERVER_KEY = ContainerUtil
            .createMap(0);
    /**
     * Value used for a server key when the loaded SettingsInfo lacks it. Both defaults are false.
     */
    private static final Map<String, Boolean> DEFAULTS = ContainerUtil.createMap(0);
    /**
     * Server keys that updateUI walks, in this order. A mapped key left out of this list is never
     * synced to its checkbox.
     */
    private static final ArrayList<String> KEYS = new ArrayList<String>();
    private static final long DELAY_RETRY = TimeUnit.SECONDS.toMillis(1);
    private static final int MAX_RETRY_TIMES = 3;
    public static final String AUTO_CHECK_DESKTOP_SHORTCUTS = "auto_check_desktop_shortcut";
    private SettingsModel mModel = new SettingsModel();
    /**
     * Both a fresh load and a finished save pass their SettingsInfo straight to updateUI, so the
     * checkboxes show the model's latest values.
     */
    private SettingsModel.OnSettingsListener mOnSettingsListener = new SettingsModel.OnSettingsListener() {
        @Override
        public void onLoaded(SettingsInfo settingsInfo) {
            MvLog.info(this, "on settings loaded");
            updateUI(settingsInfo);
        }

        @Override
        public void onSaved(SettingsInfo justSaved) {
            MvLog.info(this, "on settings saved");
            updateUI(justSaved);
        }
    };
    /**
     * Holds at most one deferred change waiting for login. A newer change replaces it, and it is
     * cleared once executed.
     */
    private PendingCommand mPendingCmd;

    static {
        MAPPING_SERVER_KEY_TO_LAYOUT_KEY.put("NotShowInAllLeaderboard", REJECT_RANKS);
        MAPPING_SERVER_KEY_TO_LAYOUT_KEY.put("AutoCheckDesktopShortcuts",
                AUTO_CHECK_DESKTOP_SHORTCUTS);
        for (Map.Entry<String, String> e : MAPPING_SERVER_KEY_TO_LAYOUT_KEY.entrySet()) {
            MAPPING_LAYOUT_KEY_TO_SERVER_KEY.put(e.getValue(), e.getKey());
        }
        KEYS.add("AutoCheckDesktopShortcuts");
        KEYS.add("NotShowInAllLeaderboard");
        DEFAULTS.put("NotShowInAllLeaderboard", false);
        DEFAULTS.put("AutoCheckDesktopShortcuts", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog stays up until the first updateUI call dismisses it. That call comes
        // either from the model listener or from the already-loaded path below.
        UiUtils.showProgressDialog(this);
        mModel.setOnSettingsListener(mOnSettingsListener);
        mModel.initialize();
        // Preferences must be inflated before setupListeners and showVersionData, which look them
        // up by key.
        addPreferencesFromResource(R.xml.settings);
        setupListeners();
        showVersionData();
        getModel();
        // Settings loaded earlier are applied at once instead of waiting for a callback.
        SettingsInfo loaded = SettingsModel.getLoadedSettingsInfo();
        if (loaded != null) {
            MvLog.info(this, "init settings on fragment created");
            updateUI(loaded);
        }
    }

    /**
     * For each key in KEYS, reads the boolean from settingsInfo, falling back to DEFAULTS. It then
     * maps the key to a preference key and sets that checkbox. For example, with no
     * AutoCheckDesktopShortcuts entry the default false applies, so auto_check_desktop_shortcut
     * ends unchecked. setChecked does not invoke the change listener, so this sync is not sent
     * back to the model.
     */
    void updateUI(SettingsInfo settingsInfo) {
        UiUtils.dismissProgressDialog();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            for (String e : KEYS) {
                boolean value = SettingsModel.getValueInMap(settingsInfo, e, DEFAULTS.get(e));
                MvLog.debug(this, "settings of key %s is %s", e, value);
                String layoutKey = MAPPING_SERVER_KEY_TO_LAYOUT_KEY.get(e);
                if (!StringUtils.isEmpty(layoutKey)) {
                    Preference preference = preferenceScreen.findPreference(layoutKey);
                    if (preference != null && preference instanceof CheckBoxPreference) {
                        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        if (checkBoxPreference.isChecked() != value) {
                            checkBoxPreference.setChecked(value);
                        }
                        MvLog.info(this, "set %s %s checkbox to %s", e, layoutKey, value);
                    } else {
                        MvLog.warn(this, "cannot find preference for key %s %s", e, layoutKey);
                    }
                }
            }
        }

    }

    private void rejectRank(boolean reject) {
        getModel().rejectRank(reject);
    }

    /**
     * Saves the auto-shortcut flag through the model. When the flag is turned on, it also requests
     * a shortcut at once, in non-manual mode.
     */
    private void autoCheckDesktopShortcuts(boolean auto) {
        MvLog.info(this, "update settings: auto upgrade if wlan %s", auto);
        getModel().setAutoCreateDeskTopShortcut(auto);

        if (auto) {
            createDesktopShortcut(false);
        }
    }

    private SettingsModel getModel() {
        return ((SettingsActivity) getActivity()).mModel;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        MvLog.debug(this, "preference tree click %s", preference.getKey());
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * isManually is true for the explicit shortcut preference and false when the request comes
     * from enabling the automatic option.
     */
    private void createDesktopShortcut(boolean isManually) {
        getModel().createDesktopShortcut(isManually);
    }

    /**
     * Needs the preference screen already inflated. Each preference is looked up by key and cast
     * to the type its listener expects.
     */
    private void setupListeners() {
        MvLog.info(this, "instance address %s", this);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Preference pref = preferenceScreen
                    .findPreference(SettingsActivity.CREATE_SHORTCUT);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MvLog.info(this, "shortcut preference clicked");
                    createDesktopShortcut(true);
                    return true;
                }
            });
            CustomDialogPreference customDialogPreference = (CustomDialogPreference)
                    preferenceScreen.findPreference(CLEAN_VIP_CACHE_DLG_KEY);
            customDialogPreference.setOnCustomDialogClickListener(new CustomDialogPreference.OnCustomDialogClickListener() {
                @Override
                public void onClick(int which) {
                    // Only the positive button clears the cache. The Runnable handed to cleanCache
                    // shows the success toast.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        SettingsModel.cleanCache(new Runnable() {
                            public void run() {
                                ToastUtil.show(R.string.clear_cache_success);
                            }
                        });
                    }
                }
            });

            final CheckBoxPreference refuseRank = (CheckBoxPreference) preferenceScreen
                    .findPreference(REJECT_RANKS);
            refuseRank
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (!(newValue instanceof Boolean)) {
                                return false;
                            }

                            boolean reject = (Boolean) newValue;
                            // Without an account, login starts and the wanted value is queued.
                            // Returning false keeps the checkbox as it was; the change is applied
                            // when the queued command runs.
                            if (loginIfNot()) {
                                if (mPendingCmd != null) {
                                    MvLog.warn(this, "last pending command discarded");
                                }
                                mPendingCmd = new RejectRankPendingCmd(reject);
                                return false;
                            }

                            MvLog.debug(this, "refuse rank preference changed to %s, %s", newValue,
                                    refuseRank.isChecked());
                            rejectRank(reject);
                            return true;
                        }
                    });

            final CheckBoxPreference autoCreateShortcut = (CheckBoxPreference) preferenceScreen
                    .findPreference(AUTO_CHECK_DESKTOP_SHORTCUTS);
            autoCreateShortcut
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (!(newValue instanceof Boolean)) {
                                return false;
                            }
                            boolean isAutoCheck = (Boolean) newValue;
                            // Same deferral as the rank checkbox, sharing the one slot, so a
                            // queued rank change is replaced by this one.
                            if (loginIfNot()) {
                                if (mPendingCmd != null) {
                                    MvLog.warn(this, "last pending command discarded");
                                }
                                mPendingCmd = new AutoCreateShortcutPendingCmd(isAutoCheck);
                                return false;
                            }

                            MvLog.debug(this,
                                    "auto create shortcut preference changed to %s, %s",
                                    newValue, autoCreateShortcut.isChecked());
                            autoCheckDesktopShortcuts(isAutoCheck);
                            return true;
                        }
                    });
        }
    }

    private void showVersionData() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            String version = getModel().getVersion();
            Preference ver = preferenceScreen.findPreference(SettingsActivity.VERSION);
            ver.setSummary(version);
        }
    }

    /**
     * Returns true when login had to be started because no account exists, and false otherwise.
     * Request code 8 is the code onActivityResult checks for.
     */
    private boolean loginIfNot() {
        if (VipUtils.hasAccount()) {
            return false;
        }
        VipUtils.login(this, 8);
        return true;
    }

    @Override
    public void onActivityResultResumed() {
        super.onActivityResultResumed();
        MvLog.info(this, "possibly received login activity result %s %s", this, mPendingCmd);
        flushPendingCommand();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MvLog.info(this, "received login activity result %s %s %s %s", requestCode, resultCode,
                this, mPendingCmd);
        // Only the login request started by loginIfNot triggers a flush.
        if (requestCode == 8) {
            flushPendingCommand();
        }
    }

    /**
     * Runs the queued command only if an account now exists. Otherwise the command stays queued
     * for the next result or resume.
     */
    private void flushPendingCommand() {
        if (mPendingCmd != null) {
            if (VipUtils.hasAccount()) {
                MvLog.info(this, "execute pending command");
                mPendingCmd.execute();
                mPendingCmd = null;
            }
        }
    }

    private interface PendingCommand {
        void execute();
    }

    /**
     * Base for deferred commands. execute checks that the activity is still alive and logged in
     * before it calls doExecute.
     */
    private abstract class AbsPendingCmd implements PendingCommand {

        /**
         * Retries left, starting at MAX_RETRY_TIMES. A command therefore gets its first attempt
         * plus up to three retries one second apart (count 3, 2, 1, then 0) before it stops
         * rescheduling.
         */
        private int mReTried = MAX_RETRY_TIMES;

        @Override
        public final void execute() {
            MvLog.info(this, "execute pending command %s", this);
            // A command whose activity is finishing or destroyed is dropped without running.
            if (!isDestroyed() && !isFinishing()) {
                if (!VipUtils.hasAccount()) {
                    MvLog.error(this, "still not login ?");
                    // Reached on a retry, or if the account is gone by the time of this check.
                    // Once the count hits 0, no further retry is scheduled.
                    if (mReTried > 0) {
                        mReTried--;
                        RunnableHelper.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                execute();
                            }
                        }, DELAY_RETRY);
                    }
                } else {
                    MvLog.info(this, "execute subclass implementation");
                    doExecute();
                    // Clears the shared slot so the same change does not run twice.
                    mPendingCmd = null;
                }
            } else {
                MvLog.info(this, "is destroyed or is finishing");
            }
        }

        /**
         * Applies the stored value through the activity's own methods, the same path a change by a
         * logged-in user takes.
         */
        abstract void doExecute();
    }

    private class RejectRankPendingCmd extends AbsPendingCmd {
        private final boolean mReject;

        RejectRankPendingCmd(boolean reject) {
            mReject = reject;
        }

        @Override
        public void doExecute() {
            rejectRank(mReject);
        }
    }

    private class AutoCreateShortcutPendingCmd extends AbsPendingCmd {
        private final boolean mAutoCreate;

        AutoCreateShortcutPendingCmd(boolean autoCreate) {
            mAutoCreate = autoCreate;
        }

        @Override
        public void doExecute() {
            autoCheckDesktopShortcuts(mAutoCreate);
        }
    }
}
