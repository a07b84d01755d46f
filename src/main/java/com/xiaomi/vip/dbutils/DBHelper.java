/*
 * SQLiteOpenHelper bound to the application context from MiVipAppDelegate, with no cursor factory.
 * Its create and upgrade callbacks only keep the database in mDb and leave schema work to
 * subclasses.
 */
package com.xiaomi.vip.dbutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.vip.MiVipAppDelegate;

public class DBHelper extends SQLiteOpenHelper {

    protected SQLiteDatabase mDb = null;

    private final int mVersion;
    private final String mName;

    public String name() { return mName; }

    public int version() { return mVersion; }

    public DBHelper(String name, int version) {
        super(ctx(), name, null, version);
        mName = name;
        mVersion = version;
    }

    private static Context ctx() {
        return MiVipAppDelegate.getApp();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mDb = db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDb = db;
    }
}
