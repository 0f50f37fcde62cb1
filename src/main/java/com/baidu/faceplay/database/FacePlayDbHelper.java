/*
 * Owns the app's SQLite database "faceplay.db" at version 1. It answers the DbOpenHelper callbacks
 * with the database name, the version, and the SQL that creates or drops the four tables. Callers
 * get the shared instance and open the database through getWritableDatabase, which delegates to
 * the wrapped helper.
 */
package com.baidu.faceplay.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.baidu.faceplay.database.tables.DemoTable;
import com.baidu.faceplay.ui.drawer.collect.dao.FaceVideoTable;
import com.baidu.faceplay.ui.photo.cache.db.FaceHistoryTable;
import com.baidu.faceplay.ui.photo.cache.db.FacePhotoTable;
import com.taldatec.common.db.DatabaseCallback;
import com.taldatec.common.db.DbOpenHelper;

public class FacePlayDbHelper implements DatabaseCallback {

    public static final Uri contentUri = Uri.parse("content://com.baidu.faceplay.database");

    /**
     * Built in the constructor with this object passed as its DatabaseCallback.
     */
    private DbOpenHelper dbHelper;

    private static volatile FacePlayDbHelper instance;

    private Context context;

    private FacePlayDbHelper(Context context){
        this.context = context;
        this.dbHelper = new DbOpenHelper(context, this, null);
    }

    /**
     * Lazily creates one instance from the application context under double-checked locking.
     */
    public static FacePlayDbHelper getInstance(Context context){
        if(instance == null){
            synchronized(FacePlayDbHelper.class){
                if(instance == null){
                    instance = new FacePlayDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    @Override
    public String getDatabaseName() {
        return "faceplay.db";
    }

    @Override
    public int getDatabaseVersion() {
        return 1;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    @Override
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void createTables(SQLiteDatabase db) {
        // A null or closed database is skipped without error.
        if(db == null || db.isOpen() == false){
            return;
        }
        // Adding a table means adding its create statement here and its drop statement in
        // dropTables.
        db.execSQL(DemoTable.instance.buildCreateSql());
        db.execSQL(FacePhotoTable.INSTANCE.buildCreateSql());
        db.execSQL(FaceHistoryTable.INSTANCE.buildCreateSql());
        db.execSQL(FaceVideoTable.INSTANCE.createTableSql());
    }

    @Override
    public void dropTables(SQLiteDatabase db) {
        if(db == null || db.isOpen() == false){
            return;
        }
        // Drops the same four tables that createTables builds.
        db.execSQL(DemoTable.instance.getDropSql());
        db.execSQL(FacePhotoTable.INSTANCE.getDropSql());
        db.execSQL(FaceHistoryTable.INSTANCE.getDropSql());
        db.execSQL(FaceVideoTable.INSTANCE.getDropSql());
    }
}
