package com.xiaomi.vip.dbutils;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name; a missing column reads as null or 0.
 */
public class DaoHelper {

    public static String getString(String column, Cursor cursor) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static int getInt(String column, Cursor cursor) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }
}
