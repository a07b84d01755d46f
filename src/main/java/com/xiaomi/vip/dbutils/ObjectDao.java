package com.xiaomi.vip.dbutils;

import android.database.Cursor;

import com.xiaomi.vip.utils.MvLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores objects of one class in the table ObjectTableCreater made for it. Queries and deletes go
 * by example: a row matches when its columns equal the example's fields that are set (not null,
 * 0 or false).
 */
public class ObjectDao<T> extends BaseDao {
    private final Class<T> mCls;
    private final String mTableName;
    private final List<Field> mColumns;
    private final RowMapper<T> mRowMapper = new RowMapper<T>() {
        @Override
        public T mapRow(Cursor cursor, int rowNum) {
            return readRow(cursor);
        }
    };

    public ObjectDao(Class<T> cls) {
        mCls = cls;
        mTableName = ObjectDBHelper.getTableName(cls);
        mColumns = ObjectTableCreater.getColumns(cls);
    }

    public List<T> query(T example) {
        DBOp op = getDBOp(mTableName, DBOp.SELECT);
        addConditions(op, example);
        return op.query(mRowMapper);
    }

    /**
     * Rows matching any of the examples; none for an empty list.
     */
    public List<T> query(List<T> examples) {
        if (examples == null || examples.isEmpty()) {
            return new ArrayList<>();
        }
        DBOp op = getDBOp(mTableName, DBOp.SELECT);
        for (T example : examples) {
            DBOp subset = op.getSubsetCondition();
            if (addConditions(subset, example) == 0) {
                return query(example);
            }
            op.addSubsetWhereCondition(subset, OR);
        }
        return op.query(mRowMapper);
    }

    /**
     * Inserts each object, replacing a stored row with the same primary key.
     */
    public void insert(final List<T> list) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (T obj : list) {
                    DBOp op = getDBOp(mTableName, DBOp.INSERT);
                    for (Field field : mColumns) {
                        op.addValuePair(field.getName(), toColumnValue(get(field, obj)));
                    }
                    op.execute();
                }
            }
        });
    }

    public void delete(T example) {
        DBOp op = getDBOp(mTableName, DBOp.DELETE);
        addConditions(op, example);
        op.execute();
    }

    private int addConditions(DBOp op, T example) {
        int count = 0;
        for (Field field : mColumns) {
            Object value = toColumnValue(get(field, example));
            if (value != null && !(value instanceof Number && ((Number) value).doubleValue() == 0)) {
                op.addWhereCondition(field.getName(), Op.EQUAL, value);
                count++;
            }
        }
        return count;
    }

    private static Object toColumnValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    private static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private T readRow(Cursor cursor) {
        try {
            Constructor<T> constructor = mCls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            for (Field field : mColumns) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(obj, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(obj, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(obj, cursor.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(obj, cursor.getShort(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(obj, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(obj, cursor.getDouble(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(obj, cursor.getInt(index) != 0);
                }
            }
            return obj;
        } catch (Exception e) {
            MvLog.error(this, "cannot read a row of %s: %s", mTableName, e);
            return null;
        }
    }
}
