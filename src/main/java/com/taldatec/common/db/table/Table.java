package com.taldatec.common.db.table;

/**
 * Describes one table: its name, its CREATE statement and any index statements.
 */
public interface Table {

    String getTableName();

    String getCreateSql();

    String[] getIndexSql();
}
