package com.taldatec.common.db.dao;

/**
 * A row stored through BaseDao: its key column value, and the row id the database gave it.
 */
public interface DownloadEntry {

    String getKey();

    void setRowId(long rowId);
}
