package com.taldatec.download.state.dao;

import com.taldatec.common.db.table.AbstractTable;

public class ResDownloadTable extends AbstractTable {

    /**
     * Built during class initialization; super(TABLE_NAME) still receives the table name because
     * TABLE_NAME is a compile-time constant, inlined even though it is declared further down.
     */
    public static ResDownloadTable INSTANCE = new ResDownloadTable();

    private ResDownloadTable() {
        super(TABLE_NAME);
    }

    public static final String TABLE_NAME = "resdownloads";
    public static final String COL_ID = "_id";
    public static final String COL_SOURCEKEY = "sourcekey";
    public static final String COL_DOWNLOADID = "downloadid";
    public static final String COL_DOWNLOADURI = "downloaduri";
    public static final String COL_FILENAME = "filename";
    public static final String COL_FILEPATH = "filepath";
    public static final String COL_TOTALSIZE = "totalsize";
    public static final String COL_TASKSTATUS = "status";

    public static final String COL_RESTYPE = "restype";
    public static final String COL_RESFILENAME = "resid";
    public static final String COL_RESTITLE = "resname";
    public static final String COL_RESSUBTITLE = "resdesc";
    public static final String COL_RESSIZE = "ressize";
    public static final String COL_RESMD5 = "resmd5";
    public static final String COL_RESIMAGEURL = "iconuri";
    public static final String COL_RESSTATUS = "resstate";

    public static final String COL_DOWNLOAD_STATUS = "downloadstatus";
    public static final String COL_ISBROKEN = "isbroken";
    // 下载开始时间及结束时间
    public static final String COL_RESSTARTUPTIME = "startuptime";
    public static final String COL_RESFINISHTIME = "finishtime";
    // 该任务执行持续的时间
    public static final String COL_RESDURATION = "duration";

    public static final String COL_EXTRA_INFO = "extinfo";

    public static final String[] COLUMNS = new String[] {
            COL_ID,
            COL_SOURCEKEY,
            COL_DOWNLOADID,
            COL_DOWNLOADURI,
            COL_FILENAME,
            COL_FILEPATH,
            COL_TOTALSIZE,
            COL_TASKSTATUS,
            COL_RESTYPE,
            COL_RESFILENAME,
            COL_RESTITLE,
            COL_RESSUBTITLE,
            COL_RESSIZE,
            COL_RESMD5,
            COL_RESIMAGEURL,
            COL_RESSTATUS,
            COL_DOWNLOAD_STATUS,
            COL_ISBROKEN,
            COL_RESSTARTUPTIME,
            COL_RESFINISHTIME,
            COL_RESDURATION,
            COL_EXTRA_INFO
    };

    /**
     * Matches the unique constraint on sourcekey, so each resource key has at most one row.
     */
    @Override
    public String getKeyColumn() {
        return COL_SOURCEKEY;
    }

    /**
     * Column types follow how the DAO writes values: enum ordinals, sizes, times, the ResType hash
     * and the isbroken flag go in integer columns, strings in text columns. _id autoincrements,
     * and sourcekey is unique, so a second row with the same key violates the constraint.
     */
    public String createTableSql() {
        StringBuilder create = new StringBuilder();
        create = create.append("create table ").append(TABLE_NAME)
                .append(" (").append(COL_ID).append(" integer primary key autoincrement, ")
                .append(COL_SOURCEKEY).append(" text unique, ")
                .append(COL_DOWNLOADID).append(" integer, ")
                .append(COL_DOWNLOADURI).append(" text, ")
                .append(COL_FILENAME).append(" text, ")
                .append(COL_FILEPATH).append(" text, ")
                .append(COL_TOTALSIZE).append(" integer, ")
                .append(COL_TASKSTATUS).append(" integer, ")
                .append(COL_RESTYPE).append(" integer, ")
                .append(COL_RESFILENAME).append(" text, ")
                .append(COL_RESTITLE).append(" text, ")
                .append(COL_RESSUBTITLE).append(" text, ")
                .append(COL_RESSIZE).append(" integer, ")
                .append(COL_RESMD5).append(" text, ")
                .append(COL_RESIMAGEURL).append(" text, ")
                .append(COL_RESSTATUS).append(" integer, ")
                .append(COL_DOWNLOAD_STATUS).append(" integer, ")
                .append(COL_ISBROKEN).append(" integer, ")
                .append(COL_RESSTARTUPTIME).append(" integer, ")
                .append(COL_RESFINISHTIME).append(" integer, ")
                .append(COL_RESDURATION).append(" integer, ")
                .append(COL_EXTRA_INFO).append(" text").append(");");
        return create.toString();
    }

    @Override
    public String[] getColumns() {
        return COLUMNS;
    }
}
