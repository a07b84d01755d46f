/*
 * Turns every row of a cursor into an object through a RowMapper, collecting them in a list. When
 * an expected row count is given, the list is pre-sized to it and padded with nulls up to that
 * count.
 */
package com.xiaomi.vip.dbutils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorExtractor<T> {

    private final RowMapper<T> rowMapper;

    private final int rowsExpected;

    public CursorExtractor(RowMapper<T> rowMapper) {
        this(rowMapper, 0);
    }

    public CursorExtractor(RowMapper<T> rowMapper, int rowsExpected) {
        this.rowMapper = rowMapper;
        this.rowsExpected = rowsExpected;
    }

    /**
     * A null cursor yields an empty list, or only null padding. For example, with rowsExpected 3
     * and a single row the result is [row, null, null]; extra rows beyond the expected count are
     * kept. The cursor is not closed here.
     */
    public List<T> extractData(Cursor cursor) {
        List<T> results = (this.rowsExpected > 0) ? new ArrayList<T>(
                this.rowsExpected) : new ArrayList<T>();
        if (cursor != null) {
            int rowNum = 0;
            int rowCount = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < rowCount; ++i) {
                results.add(this.rowMapper.mapRow(cursor, rowNum++));
                cursor.moveToNext();
            }
        }

        if (this.rowsExpected > 0 && results.size() < this.rowsExpected) {
            int count = this.rowsExpected - results.size();
            for (int i = 0; i < count; ++i) {
                results.add(null);
            }
        }

        return results;
    }
}
