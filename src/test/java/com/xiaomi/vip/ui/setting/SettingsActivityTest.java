/*
 * Drives the settings screen against a local backend through one long test whose steps must run in
 * order. It opens the screen and waits for the server load, then refuses the leaderboards and
 * checks the save request and the model. It clears the local preferences and opens a second
 * screen, which must read the refusal back from the server. Last, on that second screen, it
 * creates the shortcut, seen as a launcher broadcast, and clears the cache, seen as a toast. Taps
 * go through the preference list adapter so that the activity's own click handling runs.
 */
package com.xiaomi.vip.ui.setting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.model.SettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Settings: refusing the leaderboards is saved and read back, the shortcut is created, the cache cleared. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each call builds, creates, starts, resumes and shows a new activity for the settings action,
     * so every instance does its own load from the server.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent("com.xiaomi.vip.action.VIP_SETTINGS")).setup().get();
    }

    /** Taps the preference with this key, as the list does. */
    private static void tap(SettingsActivity settings, String key) {
        // Walks every row of the root adapter and clicks each one whose key matches, by position.
        // An unknown key clicks nothing, and a key shared by two rows clicks both.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((android.preference.Preference) rows.getItem(i)).getKey())) {
                // A null view and an id of 0 are enough here, since matching is by position.
                settings.getListView().performItemClick(null, i, 0);
            }
        }
    }

    private static boolean shortcutRequested(Application app) {
        // The shadow keeps every broadcast the app sends until it is cleared, so this is true once
        // any of them carries the launcher's install-shortcut action.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()));
    }

    @Test
    public void refuseRankShortcutAndCache() throws Exception {
        BackendServer backend = TestHost.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the screen opens, so the permission is already held when the shortcut is
        // requested.
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        SettingsActivity settings = open();
        // The tap waits for the first load, so the refusal it saves is applied on top of the
        // loaded settings.
        assertTrue(TestHost.waitFor(() -> backend.requests().contains("/setting/get"), 10000));
        tap(settings, SettingsActivity.REJECT_RANKS);
        assertTrue(TestHost.waitFor(() -> backend.requests().contains("/setting/save"), 10000));
        // the weekly board reads the saved refusal
        assertTrue(TestHost.waitFor(SettingsModel::isForbidWeeklyRank, 10000));

        // A restart: nothing kept on the phone, the setting comes back from the server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Counts the loads made so far, so the wait below needs a new request from the second
        // screen and not the first screen's old one.
        int loads = Collections.frequency(backend.requests(), "/setting/get");
        SettingsActivity again = open();
        CheckBoxPreference refuse = (CheckBoxPreference) again.findPreference(SettingsActivity.REJECT_RANKS);
        // With local preferences just cleared, a checked box after the new load can only have come
        // from the server.
        assertTrue(TestHost.waitFor(() -> Collections.frequency(backend.requests(), "/setting/get") > loads
                && refuse.isChecked(), 10000));

        // The condition never holds, so this waits out the full 3500 ms; the broadcasts are
        // cleared next so that only the tap's request can satisfy the check below.
        TestHost.waitFor(() -> false, 3500); // the launcher's answer time of any automatic creation
        shadowOf(app).clearBroadcastIntents();
        tap(again, SettingsActivity.CREATE_SHORTCUT);
        assertTrue(TestHost.waitFor(() -> shortcutRequested(app), 10000));

        tap(again, SettingsActivity.CLEAN_VIP_CACHE_DLG_KEY);
        // The positive button confirms the clear; the toast text shows that the clearing finished.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> "Cache cleared".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
