package com.taldatec.common.db.table;

/**
 * Describes one table: its name, its key column (getCreateSql) and its columns in cursor order
 * (getIndexSql). The CREATE statement is built by each table itself.
 */
public interface Table {

    String getTableName();

    String getCreateSql();

    String[] getIndexSql();
}
