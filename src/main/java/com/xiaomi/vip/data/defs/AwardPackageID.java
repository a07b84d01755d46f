/*
 * Row type for award_package_id_table, holding only an integer primary key.
 */
package com.xiaomi.vip.data.defs;

import com.xiaomi.vip.dbutils.DBColumn;
import com.xiaomi.vip.dbutils.DBTable;

@DBTable(tableName = "award_package_id_table")
public class AwardPackageID {
    @DBColumn(isPrimary = true)
    public int id;
}
