/*
 * Opens the database whose name and version come from a DatabaseCallback, and hands table work to
 * that callback. A new database gets createTables, and a downgrade drops and recreates every
 * table. An upgrade runs upgradeTables; if that throws, the transaction is rolled back and
 * restarted, and the tables are dropped and recreated, so stored rows are lost in both fallback
 * paths.
 */
package com.taldatec.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.util.Log;

import com.taldatec.common.db.DatabaseCallback;
import com.taldatec.common.utils.GlobalConfig;

/**
 * 数据库开关类.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Supplies createTables, dropTables and upgradeTables to the three lifecycle callbacks below.
     */
    private DatabaseCallback schema;

    public DbOpenHelper(Context context, DatabaseCallback dbSchema, SQLiteDatabase.CursorFactory factory) {
        // dbSchema is dereferenced here before it is stored, so a null callback fails with
        // NullPointerException.
        super(context, dbSchema.getDatabaseName(), factory, dbSchema.getDatabaseVersion());
        this.schema = dbSchema;
        // Only debug builds reject construction on the main thread; release builds allow it.
        if (GlobalConfig.debug && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("Please try init MarketDatabaseHelper in non-UI thread.");
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        if (GlobalConfig.debug) {
            Log.d("DatabaseHelper", "onCreate current version: " + db.getVersion());
        }
        if (schema != null) {
            schema.createTables(db);
        }
    }

    /**
     * 数据库降级
     *
     * @param db         数据库
     * @param oldVersion 旧版本号
     * @param newVersion 新版本号
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (GlobalConfig.debug) {
            Log.d("DatabaseHelper", "onDowngrade oldVersion: " + oldVersion + " newVersion:" + newVersion);
        }
        if (schema != null) {
            schema.dropTables(db);
            schema.createTables(db);
        }
    }

    /**
     * 数据库升级
     *
     * @param db         数据库
     * @param oldVersion 旧版本号
     * @param newVersion 新版本号
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (GlobalConfig.debug) {
            Log.d("DatabaseHelper", "onUpgrade oldVersion: " + oldVersion + " newVersion:" + newVersion);
        }

        // Routes a lower target version, e.g. old 5 and new 3, to the drop-and-recreate path
        // rather than to upgradeTables.
        if (oldVersion > newVersion) {
            onDowngrade(db, oldVersion, newVersion);
            return;
        }

        boolean unhandledException = false;
        // Catching Throwable means even Errors from upgradeTables lead to the rebuild below
        // instead of failing the open.
        try {
            schema.upgradeTables(db, oldVersion, newVersion);
        } catch (Throwable e) {
            e.printStackTrace();
            unhandledException = true;
        }

        // 如果数据库升级遇到未处理的异常，重新建表
        if (unhandledException) {
            // 结束并重新开始当前事务
            db.endTransaction();
            // SQLiteOpenHelper runs onUpgrade inside its own transaction, so ending it without
            // marking success rolls back any partial upgrade. Beginning a new one keeps the
            // helper's own later endTransaction balanced.
            db.beginTransaction();

            if (GlobalConfig.debug) {
                Log.d("DatabaseHelper", "onUpgrade -- unhandled exception try recreate all table");
            }

            if (schema != null) {
                // Same rebuild as a downgrade: every table is emptied.
                schema.dropTables(db);
                schema.createTables(db);
            }
        }
    }


}
