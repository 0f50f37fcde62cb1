/*
 * Defines the facevideo table as one shared instance, with its column names, its key column and
 * the SQL that creates it. COLUMNS is the order FaceVideoDao relies on when it reads and writes
 * rows.
 */
package com.baidu.faceplay.ui.drawer.collect.dao;

import android.provider.BaseColumns;

import com.taldatec.common.db.table.AbstractTable;

public class FaceVideoTable extends AbstractTable {
    public static FaceVideoTable INSTANCE = new FaceVideoTable();
    public static final String[] COLUMNS = new String[]{BaseColumns._ID,
            "key", "name", "originpath", "createtime", "thumbpath"};

    private FaceVideoTable() {
        super("facevideo");
    }

    @Override
    public String[] getColumns() {
        return COLUMNS;
    }

    @Override
    public String getKeyColumn() {
        // createTableSql declares the key column unique, so two items with the same key cannot
        // both be stored.
        return "key";
    }

    public String createTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("create table ").append("facevideo").append(" (")
                .append(COLUMNS[0]).append(" integer primary key autoincrement, ")
                .append(COLUMNS[1]).append(" text unique, ").append(COLUMNS[2])
                .append(" text, ").append(COLUMNS[3]).append(" text, ")
                .append(COLUMNS[4]).append(" integer, ")
                .append(COLUMNS[5]).append(" text ")
                .append(");");
        return builder.toString();
    }
}
