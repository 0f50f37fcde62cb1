/*
 * Converts between FaceVideoItem objects and rows of the facevideo table for the generic BaseDao.
 * It names FaceVideoTable and the FacePlayDbHelper singleton as the table and database it uses.
 * Writes go through toContentValues and reads through fromCursor, and both work by position in
 * FaceVideoTable.COLUMNS.
 */
package com.baidu.faceplay.ui.drawer.collect.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.faceplay.database.FacePlayDbHelper;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.taldatec.common.db.DatabaseCallback;
import com.taldatec.common.db.dao.BaseDao;
import com.taldatec.common.db.table.Table;

import java.io.File;

/**
 * Maps FaceVideoItem rows to the "facevideo" table; column order in toContentValues and
 * fromCursor must match FaceVideoTable.COLUMNS.
 */
public class FaceVideoDao extends BaseDao<FaceVideoItem> {


    public FaceVideoDao(Context context) {
        super(context);
    }


    @Override
    public ContentValues toContentValues(FaceVideoItem entry) {
        // Index 0 (_ID) is left out so that SQLite's autoincrement assigns the row id; only
        // columns 1 to 5 are written.
        ContentValues values = new ContentValues();
        values.put(FaceVideoTable.COLUMNS[1], entry.key);
        values.put(FaceVideoTable.COLUMNS[2], entry.name);
        values.put(FaceVideoTable.COLUMNS[3], entry.originPath);
        values.put(FaceVideoTable.COLUMNS[4], entry.createTime);
        values.put(FaceVideoTable.COLUMNS[5], entry.thumbPath);
        return values;
    }

    @Override
    public FaceVideoItem fromCursor(Cursor c) {
        FaceVideoItem entry = new FaceVideoItem();
        // Columns are read by position, so the cursor must return them in FaceVideoTable.COLUMNS
        // order, for example thumbpath at index 5.
        entry.setRowId(c.getInt(0));
        entry.key = c.getString(1);
        entry.name = c.getString(2);
        entry.originPath = c.getString(3);
        entry.createTime = c.getLong(4);
        entry.thumbPath = c.getString(5);
        entry.thumbUri = Uri.fromFile(new File(entry.thumbPath));
        return entry;
    }


    @Override
    public Table getTable() {
        return FaceVideoTable.INSTANCE;
    }

    @Override
    public DatabaseCallback getDatabase() {
        return FacePlayDbHelper.getInstance(getContext());
    }

    @Override
    public String getDaoName() {
        return "FaceVideoDao";
    }

}
