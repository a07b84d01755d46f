/*
 * Builds a single CREATE TABLE IF NOT EXISTS statement from the fields getColumns returns. Each
 * field's Java type is mapped to a SQLite type through getSqlType, and a field whose DBColumn says
 * isPrimary gets PRIMARY KEY. An existing table is left as it is, so fields added later get no
 * column.
 */
package com.xiaomi.vip.dbutils;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the table of a row class: one column per public instance field, named as the field.
 */
public class ObjectTableCreater {

    public void createObjectTable(Class<?> cls, SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(ObjectDBHelper.getTableName(cls)).append(" (");
        List<Field> fields = getColumns(cls);
        // Columns follow the order Class.getFields returns; the separator goes before every column
        // but the first.
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(field.getName()).append(' ').append(getSqlType(field.getType()));
            DBColumn column = field.getAnnotation(DBColumn.class);
            if (column != null && column.isPrimary()) {
                sql.append(" PRIMARY KEY");
            }
        }
        db.execSQL(sql.append(")").toString());
    }

    static List<Field> getColumns(Class<?> cls) {
        List<Field> columns = new ArrayList<>();
        for (Field field : cls.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                columns.add(field);
            }
        }
        return columns;
    }

    /**
     * float, double and their boxes give REAL; any other primitive, Number subclass or Boolean
     * gives INTEGER; everything else, String included, is TEXT.
     */
    private static String getSqlType(Class<?> type) {
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
