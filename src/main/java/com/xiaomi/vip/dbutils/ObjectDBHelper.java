/*
 * Opens a database whose tables are derived from the model classes given to the constructor. The
 * tables are created only in onCreate, when the database file is first made. Upgrades use the
 * inherited callback, which creates no tables. Table names come from the DBTable annotation, or
 * else from the class's simple name.
 */
package com.xiaomi.vip.dbutils;

import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.vip.utils.MvLog;

import java.util.ArrayList;
import java.util.List;

public class ObjectDBHelper extends DBHelper {
    private final List<Class<?>> mClsList;

    public ObjectDBHelper(String name, int version, Class<?>... cls) {
        super(name, version);
        MvLog.debug(this, "ObjectDBHelper.construct, name = %s, version = %d", name, version);
        mClsList = new ArrayList<>();
        for (Class<?> c : cls) {
            mClsList.add(c);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        synchronized (this) {
            if (mClsList != null
                    && mClsList.size() > 0) {
                ObjectTableCreater tc = new ObjectTableCreater();
                for (Class<?> cls : mClsList) {
                    tc.createObjectTable(cls, db);
                }
            }
        }
    }

    /**
     * For example, AwardPackageID gives "award_package_id_table", while an unannotated class Foo
     * gives "Foo".
     */
    public static String getTableName(Class<?> cls) {
        String s;
        if (cls.isAnnotationPresent(DBTable.class)) {
            DBTable table = cls.getAnnotation(DBTable.class);
            s = table.tableName();
        } else {
            s = cls.getSimpleName();
        }
        return s;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase = super.getWritableDatabase();
        } catch (Exception e) {
            MvLog.warn(this, "getWritableDatabase failed, %s", e);
            writableDatabase = null;
        }
        return writableDatabase;
    }

}
