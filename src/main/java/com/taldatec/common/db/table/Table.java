package com.taldatec.common.db.table;

/**
 * Describes one table: its name, its key column (getKeyColumn) and its columns in cursor order
 * (getColumns). The CREATE statement is built by each table itself.
 */
public interface Table {

    String getTableName();

    String getKeyColumn();

    String[] getColumns();
}
