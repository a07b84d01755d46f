/*
 * Puts the app's home-screen shortcut on the MIUI launcher and keeps it there. checkShortcut
 * queries the launcher's favorites provider for rows whose iconPackage is com.xiaomi.vip and
 * returns a ShortCutInfo, and the prompt, create and upgrade paths all start from that check.
 * Creation and removal are broadcasts to the launcher, sent only when the matching permission is
 * granted. A static AtomicBoolean with a three-second reset stops repeated create calls from
 * broadcasting again. Per-user prompt times live in sPref, while a separate preference records
 * whether the shortcut was already recreated with its source extra.
 */
package com.xiaomi.vip.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.xiaomi.vip.Application;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.data.VipDataPref;
import com.xiaomi.vip.service.WebActDelegate;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.util.IOUtils;

public class ShortcutUtils {

    private static final String TAG = "ShortcutUtils";

    private static final String VIP_NAME_PREFIX = "VIP_";
    private static final String VIP_ACTION = "com.xiaomi.vip.action.VIP_INDEX_PAGE";

    public static final String SOURCE_ADDED = "source_added";
    private static final String PREF_SHORTCUT = "shortcut_pref_record";
    private static final String KEY_LAST_PROMPT = "last_prompt_";
    public static final String SHORTCUT_VERSION_INFO = "shortcut_version_info";
    private static final String VIP_ICON_PREFIX = "icon_";
    private static final String VIP_DEFAULT_ICON = "icon";

    private static final String QUERY_URI = "content://com.miui.home.launcher.settings/favorites?notify=true";
    private static final String QUERY_ICON_PACKAGE = "iconPackage=?";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_ICON_PACKAGE = "iconPackage";
    private static final String COLUMN_ICON_TYPE = "iconType";
    private static final String COLUMN_ICON_RESOURCE = "iconResource";
    private static final String COLUMN_CONTAINER = "container";
    private static final String COLUMN_SCREEN = "screen";
    private static final String RES_DRAWABLE = "drawable/";
    private static final int ICON_TYPE_RESOURCE = 0;
    public static final int CONTAINER_DESKTOP = -100;
    public static final int CONTAINER_HOTSEATS = -101;
    public static final String[] PROJECTION = {
                                                COLUMN_TITLE,
                                                COLUMN_ICON_PACKAGE,
                                                COLUMN_CONTAINER,
                                                COLUMN_SCREEN,
                                                COLUMN_ICON_TYPE,
                                                COLUMN_ICON_RESOURCE
                                              };

    /**
     * Holds the last prompt time for each user, under keys built by getPrefKey.
     */
    private static final VipDataPref sPref = new VipDataPref(PREF_SHORTCUT, false, false);

    public static final long RESTORE_CREATING_FLAG_MILLIS = TimeUnit.SECONDS.toMillis(3);
    private static final long BROADCAST_DEALY = TimeUnit.SECONDS.toMillis(1);
    /**
     * Set while a create broadcast is inside its three-second window: createShortcut claims it
     * with compareAndSet, a delayed task clears it, and deleteShortcut clears it at once.
     */
    private static AtomicBoolean sIsCreatingShortcut = new AtomicBoolean(false);

    public static boolean promptUserAddShortcut(final Context act, final Runnable postTask) {
        // Returns false without prompting when the caller is a WebActDelegate or the user was
        // already prompted today. The result tells whether a dialog was shown, and postTask runs
        // only when that dialog is dismissed.
        boolean needPrompt = !(act instanceof WebActDelegate) && isNeedPrompt();
        return needPrompt ? showShortcutPromptDialog(act, postTask) : false;
    }

    private static boolean isNeedPrompt() {
        String key = getPrefKey(KEY_LAST_PROMPT);
        long last = sPref.getLong(key);
        // Zero means this user was never prompted; otherwise the prompt appears again only when
        // the stored time is not on the same day as now.
        return (last == 0L || !TimeUtils.isSameDay(last, System.currentTimeMillis()));
    }

    private static String getPrefKey(String keyPrefix) {
        // Adding the current user id as a suffix keeps each account's prompt history apart, e.g.
        // last_prompt_ followed by the id.
        return keyPrefix + AccountHelper.getCurUserId();
    }

    private static boolean showShortcutPromptDialog(final Context act, final Runnable postTask) {
        ShortCutInfo info = ShortcutUtils.checkShortcut(MiVipAppDelegate.getApp());
        boolean prompted = false;
        // When a shortcut is already on the launcher, no dialog is shown and postTask is not run.
        if (!info.existed) {
            // The time is stored before the dialog appears, so cancelling or dismissing it still
            // counts as today's prompt.
            sPref.setLong(getPrefKey(KEY_LAST_PROMPT), System.currentTimeMillis());
            AlertDialog.Builder dlg = new AlertDialog.Builder(act)
            .setTitle(R.string.title_take_award)
            .setMessage(R.string.msg_add_vip_icon)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShortcutUtils.createShortcut(act);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(android.R.string.cancel, null);
            if (postTask != null) {
                // postTask runs on any dismissal, including the one that follows OK starting the
                // create.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        postTask.run();
                    }
                });
            }
            dlg.show();
            prompted = true;
        }
        return prompted;
    }

    public static void createShortcut() {
        // Forces creation, but updateShortcut still skips it when the launcher already lists the
        // shortcut.
        ShortcutUtils.updateShortcut(true);
    }

    public static void updateShortcut() {
        // With force false the launcher check runs, but nothing is created.
        ShortcutUtils.updateShortcut(false);
    }

    public static ShortCutInfo checkShortcut(Context context) {
        ShortCutInfo result = new ShortCutInfo();
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse(QUERY_URI);
            // Rows are matched by iconPackage and only the first row is read, so with several
            // launcher entries the first one's position is reported.
            cursor = cr.query(uri, PROJECTION, QUERY_ICON_PACKAGE, new String[] {
                                                                                       "com.xiaomi.vip"
                                                                                     }, null);
            // A null cursor or an empty result leaves existed false and the other fields at their
            // defaults.
            if (cursor != null && cursor.moveToFirst()) {
                result.existed = true;
                result.containerId = ShortcutUtils.getInt(cursor, COLUMN_CONTAINER);
                result.screenId = ShortcutUtils.getInt(cursor, COLUMN_SCREEN);
                result.iconType = ShortcutUtils.getInt(cursor, COLUMN_ICON_TYPE);

                if (result.iconType == ICON_TYPE_RESOURCE) {
                    String iconId = ShortcutUtils.getString(cursor, COLUMN_ICON_RESOURCE);

                    if (!TextUtils.isEmpty(iconId)) {
                        // Keeps the text after drawable/, e.g. pkg:drawable/icon_3 becomes icon_3.
                        // If drawable/ is absent, indexOf gives -1, so the start index is 8 and
                        // the first 8 characters are cut.
                        result.iconName = iconId.substring(iconId.indexOf(RES_DRAWABLE) + RES_DRAWABLE.length());
                    }
                }
            }
        } catch (Exception e) {
            MvLog.error(TAG, "fail to check shortcut, %s", e);
            // Any failure, including a null from getInt being unboxed, reports the shortcut as
            // absent, so callers may go on to create it.
            result.existed = false;
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return result;
    }

    static void updateShortcut(boolean force) {
        Context ctx = MiVipAppDelegate.getApp();
        ShortCutInfo info = ShortcutUtils.checkShortcut(ctx);
        // Creation needs both force and an absent entry, and a failed check counts as absent.
        if (force && !info.existed) {
            createShortcut(ctx);
        }
    }

    static synchronized void createShortcut(Context ctx) {
        // Only the caller that flips the flag from false to true broadcasts; later calls inside
        // the reset window skip the install.
        if (sIsCreatingShortcut.compareAndSet(false, true)) {
            Context context = ctx.getApplicationContext();
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // Asks the launcher not to add a second copy of an identical shortcut.
            shortcutIntent.putExtra("duplicate", false);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getAppName());

            // The target intent carries originalSource=vipShortcut, the same extra that
            // SourceStatisticsHelper.getSourceParam reads.
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent());
            ShortcutUtils.setIcon(ctx,shortcutIntent);
            // Without the install permission the broadcast is skipped and only a warning is
            // logged, but the flag is still reset later.
            if (PermissionUtils.isPermissionGranted(context, "com.android.launcher.permission.INSTALL_SHORTCUT")) {
                context.sendBroadcast(shortcutIntent);
                MvLog.debug(TAG, "install permission granted");
            } else {
                MvLog.warn(TAG, "install permission not granted");
            }
        }

        // A reset is scheduled on every call, even one that found the flag taken. So a create at 0
        // s blocks a repeat at 1 s, and the first call's reset frees the flag at 3 s.
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                sIsCreatingShortcut.compareAndSet(true, false);
            }
        }, RESTORE_CREATING_FLAG_MILLIS);
    }

    public static synchronized void deleteShortcut(Context context) {
        // Clears the guard at once, so a create issued right after this delete is not blocked by
        // an earlier create.
        sIsCreatingShortcut.set(false);

        Intent shortcut = new Intent("com.miui.home.launcher.action.UNINSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getAppName());
        // The name and target intent are built by the same helpers createShortcut uses, so both
        // broadcasts describe the same shortcut.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent());
        if (PermissionUtils.isPermissionGranted(context, "com.miui.home.launcher.permission.UNINSTALL_SHORTCUT")) {
            context.sendBroadcast(shortcut);
            MvLog.debug(TAG, "uninstall permission granted");
        } else {
            MvLog.warn(TAG, "uninstall permission not granted");
        }
    }

    static int getLevelFromIconName(String iconName) {
        int level = 0;

        if (!TextUtils.isEmpty(iconName) && iconName.startsWith(VIP_ICON_PREFIX)) {
            // The digits after icon_ give the level, e.g. icon_3 gives 3. Null, empty or
            // unprefixed names give 0, and a non-numeric suffix throws NumberFormatException.
            level = Integer.valueOf(iconName.substring(VIP_ICON_PREFIX.length()));
        }

        return level;
    }

    static void setIcon(Context context, Intent shortcutIntent) {
        String iconName = VIP_DEFAULT_ICON;
        String packageName = context.getPackageName();
        // Always uses the drawable named icon from this package, whatever icon the launcher shows
        // now.
        int resId = context.getResources().getIdentifier(iconName, "drawable", packageName);
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context, resId);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
    }

    static int getInt(Cursor cursor, String columnName) {
        // The Integer result is unboxed to int, so a missing column yields null and unboxing it
        // throws NullPointerException.
        return getColumn(cursor, columnName, int.class);
    }

    static String getString(Cursor cursor, String columnName) {
        return getColumn(cursor, columnName, String.class);
    }

    /**
     * Gives an Integer for int or Integer, a String for String, and null for a missing column or
     * any other type; the unchecked cast relies on cls matching T.
     */
    static <T> T getColumn(Cursor cursor, String columnName, Class<T> cls) {
        int index = cursor.getColumnIndex(columnName);

        if (index >= 0) {
            if (cls.equals(Integer.TYPE) || cls.equals(Integer.class)) {
                return (T)Integer.valueOf(cursor.getInt(index));
            } else if (cls.equals(String.class)) {
                return (T)cursor.getString(index);
            }
        }

        return null;
    }

    static Intent getShortcutIntent() {
        Intent intent = new Intent();
        intent.setPackage("com.xiaomi.vip");
        intent.setAction(ShortcutUtils.VIP_ACTION);
        // The package limits resolution to this app, and CATEGORY_DEFAULT is needed for the action
        // to match an activity when the intent is started.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setSourceParam(intent);
        return intent;
    }

    private static void setSourceParam(Intent intent) {
        intent.putExtra("originalSource", "vipShortcut");
    }

    private static String getAppName() {
        return MiVipAppDelegate.getApp().getResources().getString(R.string.app_name);
    }

    public static class ShortCutInfo {
        public boolean existed;
        public int containerId;
        public int screenId;
        /**
         * -1 marks a type that was never read, which keeps it apart from ICON_TYPE_RESOURCE, which
         * is 0.
         */
        public int iconType = -1;
        public String iconName;

        @Override
        public String toString() {
            return "ShortCutInfo{" +
                   "existed=" + existed +
                   ", containerId=" + containerId +
                   ", screenId=" + screenId +
                   ", iconType=" + iconType +
                   ", iconName='" + iconName + '\'' +
                   '}';
        }
    }


    public static void reCreateShortcutIfObsolete() {
        final Application context = MiVipAppDelegate.getApp();
        // Does nothing when no application instance is available; otherwise the provider query
        // runs on a background thread.
        if (context != null) {
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    reCreateShortcutIfObsoleteInThread(context);
                }
            });
        }
    }

    /**
     * Replaces an existing shortcut once, so its target carries the current intent extras; when
     * the launcher lists no shortcut it does nothing.
     */
    private static void reCreateShortcutIfObsoleteInThread(Application context) {
        ShortcutUtils.ShortCutInfo info = ShortcutUtils.checkShortcut(context);
        if (info.existed) {
            VipDataPref pref = new VipDataPref(SHORTCUT_VERSION_INFO);
            // SOURCE_ADDED records that this one-time recreate has already run.
            if (pref.getBoolean(SOURCE_ADDED)) {
                MvLog.verbose(TAG, "shortcut is latest");
            } else {
                MvLog.info(TAG, "upgrade shortcut");

                // The flag is set before the delete and recreate, so the upgrade runs at most once
                // even if the recreate does not happen.
                pref.setBoolean(SOURCE_ADDED, true);
                ShortcutUtils.deleteShortcut(context);
                // The recreate waits one second and goes through updateShortcut(true), which
                // queries again and creates only if the launcher no longer lists the old entry.
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ShortcutUtils.updateShortcut(true);
                    }
                }, BROADCAST_DEALY);
            }
        }
    }
}
