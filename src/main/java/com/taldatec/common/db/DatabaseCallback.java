package com.taldatec.common.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * What DbOpenHelper asks of one database: its name and version and how to build, drop and upgrade
 * its tables. DAOs reach the database through getWritableDatabase.
 */
public interface DatabaseCallback {

    String getDatabaseName();

    int getDatabaseVersion();

    void createTables(SQLiteDatabase db);

    void dropTables(SQLiteDatabase db);

    void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    SQLiteDatabase getWritableDatabase();
}
