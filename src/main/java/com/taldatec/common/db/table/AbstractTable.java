/*
 * Base for Table implementations that keeps the name given at construction and builds an
 * idempotent DROP statement from it; the key column and the column list are left to subclasses.
 */
package com.taldatec.common.db.table;

public abstract class AbstractTable implements Table {

    protected String tableName;

    public AbstractTable(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    public String getDropSql() {
        return "drop table if exists " + getTableName();
    }

}
