/*
 * Passed by callers into SqliteTemplate's query methods to build each result.
 */
package com.xiaomi.vip.dbutils;

import android.database.Cursor;

/**
 * Turns the cursor's current row into one object.
 */
public interface RowMapper<T> {
    T mapRow(Cursor cursor, int rowNum);
}
