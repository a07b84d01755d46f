/*
 * Wraps one SQLiteDatabase that may be null, and every method checks for that first. Queries go
 * through rawQuery and a CursorExtractor driven by the caller's RowMapper, and the single-value
 * helpers narrow that list to its first element.
 */
package com.xiaomi.vip.dbutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.vip.utils.MvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs SQL with "?" arguments on one database. Without a database (it could not be opened),
 * writes are dropped and queries find nothing.
 */
public class SqliteTemplate {
    private final SQLiteDatabase mDb;

    public SqliteTemplate(SQLiteDatabase db) {
        mDb = db;
    }

    public void execute(String sql, String[] args) {
        if (mDb == null) {
            MvLog.warn(this, "no database for %s", sql);
        } else if (args == null) {
            mDb.execSQL(sql);
        } else {
            mDb.execSQL(sql, args);
        }
    }

    public Integer queryForInt(String sql, String[] args) {
        return queryForObject(sql, args, new RowMapper<Integer>() {
            @Override
            public Integer mapRow(Cursor cursor, int rowNum) {
                return cursor.getInt(0);
            }
        });
    }

    public <T> T queryForObject(String sql, String[] args, RowMapper<T> mapper) {
        List<T> list = query(sql, args, mapper);
        // An empty result, a missing database included, gives null, and queryForInt passes that on
        // as a null Integer.
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> query(String sql, String[] args, RowMapper<T> mapper) {
        if (mDb == null) {
            return new ArrayList<>();
        }
        Cursor cursor = mDb.rawQuery(sql, args);
        try {
            return new CursorExtractor<>(mapper).extractData(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The transaction commits only when r returns normally; an exception skips
     * setTransactionSuccessful, so endTransaction rolls its writes back. Without a database r
     * still runs, outside any transaction.
     */
    public void runInTrans(Runnable r) {
        if (mDb == null) {
            r.run();
            return;
        }
        mDb.beginTransaction();
        try {
            r.run();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
}
