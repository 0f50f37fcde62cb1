/*
 * Describes a sample "demo" table: its create statement, its column list and its key column.
 */
package com.baidu.faceplay.database.tables;

import com.taldatec.common.db.table.AbstractTable;

public class DemoTable extends AbstractTable {


    /**
     * The single shared instance; the constructor is private.
     */
    public static DemoTable instance = new DemoTable();

    public static final String[] columns = {
            "_id",
            "key",
            "type",
            "name"
    };

    private DemoTable() {
        super("demo");
    }

    public String buildCreateSql(){
        StringBuilder sb = new StringBuilder();
        // Produces "create table demo (_id integer primary key autoincrement, key text unique,
        // type integer, name text);", so no two rows can share a key.
        sb.append("create table ").append("demo").append(" (");
        sb.append("_id").append(" integer primary key autoincrement, ");
        sb.append("key" + " text unique, ");
        sb.append("type" + " integer, ");
        sb.append("name" + " text");
        sb.append(");");
        return sb.toString();
    }

    @Override
    public String getKeyColumn() {
        // Names the column that carries the unique constraint.
        return "key";
    }

    @Override
    public String[] getColumns() {
        return columns;
    }


}
