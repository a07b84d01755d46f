/*
 * Builds parameterized SQLite statements with the fluent DBOp builder and runs them through a
 * SqliteTemplate wrapping the database passed to setDatabase. DBOp is an inner class, so each
 * builder uses its enclosing dao's template, and setDatabase must be called before any execute or
 * query. Values become "?" placeholders with their toString() text in the argument array. Table
 * names, column names and operators are inserted as plain text. getSql picks the insert, update,
 * select or delete generator from the operation code, and the run methods pass its result to the
 * template.
 */
package com.xiaomi.vip.dbutils;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class BaseDao {
    /**
     * Operators are copied as text between the column name and its "?" placeholder.
     */
    public interface Op {
        String EQUAL = "=";
        String NOT_EQUAL = "!=";
        String SMALL_THAN = "<";
        String BIG_THAN = ">";
        String NOT_SMALL = ">=";
        String NOT_BIG = "<=";
        String LIKE = "like";
        String NOT_LIKE = "not like";
    }

    /**
     * Values for the desc flag of addOrderBy.
     */
    public static boolean DESC = true;
    public static boolean ASCE = false;
    public static final String COUNT = "count(*)";
    public static final String ALL = "*";
    /**
     * Values for the or flag of addWhereCondition and addSubsetWhereCondition.
     */
    public static final boolean OR = true;
    public static final boolean AND = false;
    private SqliteTemplate mTemplate;

    public void setDatabase(SQLiteDatabase db) {
        mTemplate = new SqliteTemplate(db);
    }

    protected DBOp getDBOp(String tableName, int operation) {
        return new DBOp(tableName, operation);
    }

    /**
     * getName turns a null name into "", while getValue keeps null, so the argument array can
     * contain null entries.
     */
    static class ValuePair {
        String name;
        String op;
        Object value;

        public ValuePair(String name, String op, Object value) {
            this.name = name;
            this.op = op;
            this.value = value;
        }

        public String getName() {
            return name== null ? "" : name;
        }

        public String getValue() {
            return value == null ? null : value.toString();
        }
    }

    public class DBOp {
        public static final int INSERT = 0;
        public static final int UPDATE = 1;
        public static final int SELECT = 2;
        public static final int DELETE = 3;

        private String mTableName;
        private int mOperation;
        private List<String> mQueryColumns = new ArrayList<>();
        private List<ValuePair> mValuePairs = new ArrayList<>();
        private List<WhereCondition> mWhere = new ArrayList<>();
        private List<OrderBy> mOrders = new ArrayList<>();
        /**
         * Each entry pairs the or flag that joins it with the condition list of a subset query;
         * each list is rendered inside parentheses.
         */
        private List<Pair<Boolean, List<WhereCondition>>> mWhereSubset = new ArrayList<>();
        //sqlite not support empty selection with offset
        private int mLimit;
        private int mOffset;

        public DBOp(String tableName, int operation) {
            mTableName = tableName;
            mOperation = operation;
        }

        public DBOp addValuePair(String name, Object value) {
            mValuePairs.add(new ValuePair(name, Op.EQUAL, value));
            return this;
        }

        public DBOp addOpColumn(String name) {
            mQueryColumns.add(name);
            return this;
        }

        /**
         * Returns a blank select builder whose only job is to collect conditions for
         * addSubsetWhereCondition.
         */
        public DBOp getSubsetCondition() {
            return new DBOp("", SELECT);
        }

        /**
         * Stores a reference to the subset's condition list, so conditions added to the subset
         * afterwards are still included.
         */
        public DBOp addSubsetWhereCondition(DBOp subsetQuery, boolean or) {
            mWhereSubset.add(Pair.create(or, subsetQuery.mWhere));
            return this;
        }

        public DBOp addWhereCondition(String name, String op, Object value) {
            return addWhereCondition(name, op, value, AND);
        }

        /**
         * The or flag affects the joiner both before and after this condition; see
         * appendWhereConditions.
         */
        public DBOp addWhereCondition(String name, String op, Object value, boolean or) {
            mWhere.add(new WhereCondition(new ValuePair(name, op, value), or));
            return this;
        }

        class WhereCondition {
            ValuePair value;
            boolean or;

            WhereCondition(ValuePair value, boolean or) {
                this.value = value;
                this.or = or;
            }
        }

        public DBOp addOrderBy(String name, boolean desc) {
            mOrders.add(new OrderBy(name, desc));
            return this;
        }

        public DBOp setOffsetAndLimit(int offset, int limit) {
            mOffset = offset;
            mLimit = limit;
            return this;
        }

        private class OrderBy {
            String name;
            boolean desc;

            OrderBy(String name, boolean desc) {
                this.name = name;
                this.desc = desc;
            }
        }

        /**
         * Returns the SQL with a null argument array when there are no placeholders. An unknown
         * operation code gives empty SQL.
         */
        public Pair<String, String[]> getSql() {
            List<String> args = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            switch (mOperation) {
            case INSERT:
                getInsertSql(builder, args);
                break;
            case UPDATE:
                getUpdateSql(builder, args);
                break;
            case SELECT:
                getSelectSql(builder, args);
                break;
            case DELETE:
                getDeleteSql(builder, args);
                break;
            default:
                break;
            }
            String[] retArgs = null;
            if (args.size() > 0) {
                retArgs = new String[args.size()];
                args.toArray(retArgs);
            }
            return Pair.create(builder.toString(), retArgs);
        }

        /**
         * Produces an upsert. For example, pairs (id, 5) and (name, "a") give "insert or replace
         * into t (id, name) values (?, ?)" with args ["5", "a"]. No pairs give empty SQL.
         */
        private void getInsertSql(StringBuilder builder, List<String> args) {
            int valueCount = mValuePairs.size();
            if (valueCount > 0) {
                builder.append("insert or replace into ");
                builder.append(mTableName);
                builder.append(" (");

                StringBuilder values = new StringBuilder(" values (");

                for (int i = 0; i < valueCount; ++i) {
                    if (i > 0) {
                        builder.append(", ");
                        values.append(", ");
                    }
                    ValuePair pair = mValuePairs.get(i);
                    builder.append(pair.getName());
                    values.append("?");
                    args.add(pair.getValue());
                }
                values.append(")");
                builder.append(")");
                builder.append(values);
            }
        }

        /**
         * Assignments always use "=", since addValuePair only stores Op.EQUAL. Without value pairs
         * nothing is emitted, not even the conditions.
         */
        private void getUpdateSql(StringBuilder builder, List<String> args) {
            int valueCount = mValuePairs.size();
            if (valueCount > 0) {
                builder.append("update ");
                builder.append(mTableName);
                builder.append(" set ");
                for (int i = 0; i < valueCount; ++i) {
                    if (i > 0) {
                        builder.append(", ");
                    }
                    appendValuePair(mValuePairs.get(i), builder, args);
                }
                appendQueryConditions(builder, args);
            }
        }

        /**
         * Selects "*" when no columns were added.
         */
        private void getSelectSql(StringBuilder builder, List<String> args) {
            builder.append("select ");
            int queryCount = mQueryColumns.size();
            if (queryCount > 0) {
                for (int i = 0; i < queryCount; ++i) {
                    if (i > 0)
                        builder.append(", ");
                    builder.append(mQueryColumns.get(i));
                }
            } else {
                builder.append(ALL);
            }
            builder.append(" from ");
            builder.append(mTableName);

            appendQueryConditions(builder, args);
        }

        /**
         * With no conditions, the statement deletes every row of the table.
         */
        private void getDeleteSql(StringBuilder builder, List<String> args) {
            builder.append("delete from ");
            builder.append(mTableName);

            appendQueryConditions(builder, args);
        }

        private void appendValuePair(ValuePair pair, StringBuilder builder, List<String> args) {
            builder.append(pair.getName());
            // The operator is placed with surrounding spaces; "like" is spelled in lowercase
            // letters, so without them "namelike?" would fuse into one word.
            builder.append(" ").append(pair.op).append(" ");
            builder.append("?");
            args.add(pair.getValue());
        }

        /**
         * Uses " or " when either this condition or the previous one is flagged or. For example, a
         * (and), b (or), c (and) gives "a = ? or b = ? or c = ?". Returns the last condition's
         * flag, or false for an empty list.
         */
        private boolean appendWhereConditions(StringBuilder builder, List<String> args, List<WhereCondition> conds) {
            int whereCount = conds.size();
            boolean prevOr = false;
            for (int i = 0; i < whereCount; ++i) {
                WhereCondition cond = conds.get(i);
                if (i > 0) {
                    builder.append((cond.or || prevOr) ? " or " : " and ");
                }
                prevOr = cond.or;
                appendValuePair(cond.value, builder, args);
            }
            return prevOr;
        }

        /**
         * Appends, in this order, the plain conditions, the parenthesized subsets, order by, limit
         * and offset. Subsets join the plain conditions using the last plain condition's flag and
         * join each other using their own flags; the first subset's flag is not used.
         */
        private void appendQueryConditions(StringBuilder builder, List<String> args) {
            int whereCount = mWhere.size();
            boolean whereAppended = false;
            boolean or = false;
            if (whereCount > 0) {
                whereAppended = true;
                builder.append(" where ");
                or = appendWhereConditions(builder, args, mWhere);
            }
            int subsetCount = mWhereSubset.size();
            if (subsetCount > 0) {
                if (!whereAppended) {
                    builder.append(" where ");
                } else {
                    builder.append(or ? " or " : " and ");
                }
                for (int i = 0; i < subsetCount; ++i) {
                    Pair<Boolean, List<WhereCondition>> subset = mWhereSubset.get(i);
                    if (i > 0) {
                        builder.append(subset.first ? " or " : " and ");
                    }
                    builder.append("(");
                    appendWhereConditions(builder, args, subset.second);
                    builder.append(")");
                }
            }
            int orderCount = mOrders.size();
            if (orderCount > 0) {
                builder.append(" order by ");
                for (int i = 0; i < orderCount; ++i) {
                    OrderBy orderBy = mOrders.get(i);
                    builder.append(orderBy.name);
                    if (orderBy.desc) {
                        builder.append(" desc");
                    }
                    // Order-by columns are separated by a bare comma, for example "order by a
                    // desc,b".
                    if (i < orderCount -1) {
                        builder.append(",");
                    }
                }
            }
            if (mLimit > 0) {
                builder.append(" limit " + mLimit);
            }
            // The offset is emitted only together with a positive limit, because in SQLite OFFSET
            // is part of the LIMIT clause.
            if (mLimit > 0 && mOffset > 0) {
                builder.append(" offset " + mOffset);
            }
        }

        public void execute() {
            Pair<String, String[]> sqls = getSql();
            mTemplate.execute(sqls.first, sqls.second);
        }

        /**
         * Returns 0 when the template returns null.
         */
        public int queryForInt() {
            Pair<String, String[]> sqls = getSql();
            Integer ret = mTemplate.queryForInt(sqls.first, sqls.second);
            return ret == null ? 0 : ret;
        }

        public <T> T queryForObject(RowMapper<T> mapper) {
            Pair<String, String[]> sqls = getSql();
            return mTemplate.queryForObject(sqls.first, sqls.second, mapper);
        }

        public <T> List<T> query(RowMapper<T> mapper) {
            Pair<String, String[]> sqls = getSql();
            return mTemplate.query(sqls.first, sqls.second, mapper);
        }

        /**
         * Logs the statement and its arguments under the tag "vip_debug".
         */
        void debugSql(String sql, String[] args) {
            StringBuilder log = new StringBuilder(sql);
            if (args != null && args.length > 0) {
                log.append("; args = [");
                for (int i = 0; i < args.length; ++i) {
                    if (i > 0) {
                        log.append(", ");
                    }
                    log.append(args[i]);
                }
                log.append("]");
            }
            Log.d("vip_debug", "sql: " + log);
        }
    }

    /**
     * Runs the runnable through the template's transaction handling.
     */
    protected void runInTrans(Runnable r) {
        mTemplate.runInTrans(r);
    }
}
