/*
 * Exposes the user's VIP level to other apps through a read-only provider with a single path,
 * user, under the com.xiaomi.vip.provider authority. A query on that path returns a one-row cursor
 * with a level column. Unknown URIs yield null, and insert, update and delete always throw.
 */
package com.xiaomi.vip.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.utils.MvLog;

public class VipContentProvider extends ContentProvider {
    private static final int USER_LEVEL = 1;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("com.xiaomi.vip.provider", "user", USER_LEVEL);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
            case USER_LEVEL:
                // An item type, matching the single row that query returns for this URI.
                type = "vnd.android.cursor.item/user-level";
                break;
            default:
                type = null;
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        // Returns true to report that the provider loaded; nothing is set up here.
        return true;
    }

    /**
     * Returns 0 when no user info is cached.
     */
    private int getUserLevel() {
        int level = 0;

        UserInfo user = VipModel.getUserInfo();
        if (user != null) {
            level = user.level;
        }

        return level;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MvLog.debug(this, "query, uri = %s", uri);
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            case USER_LEVEL:
                String[] columns = new String[]{"level"};
                MatrixCursor mc = new MatrixCursor(columns);
                int level = 0;
                // Callers always get exactly one row. The level is 0 when the service is
                // unavailable or there is no user info.
                if (CommandCenter.isServiceAvailable()) {
                    level = getUserLevel();
                }
                MvLog.debug(this, "query, uri = %s, level = %d", uri, level);
                mc.addRow(new Object[] { level });

                cursor = mc;
                break;

            default:
                // Unmatched URIs return null rather than an empty cursor.
                cursor = null;
                break;
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
