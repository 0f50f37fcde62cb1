package com.taldatec.common.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taldatec.common.db.DatabaseCallback;
import com.taldatec.common.db.table.Table;
import com.taldatec.common.task.ExecutorHelper;
import com.taldatec.common.utils.MainThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps one table's rows to entities of type T. Subclasses give the table, the database and the two
 * conversions; writes run on the caller's thread, loadAsync on a background thread.
 */
public abstract class BaseDao<T> {

    /**
     * Work handed to runTask.
     */
    public interface Job {
        void execute();

        void onError(Exception e);
    }

    private final Context context;

    public BaseDao(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract ContentValues toContentValues(T entity);

    /**
     * May return null for a row that should be skipped.
     */
    public abstract T fromCursor(Cursor cursor);

    public abstract String getDaoName();

    public abstract DatabaseCallback getDatabase();

    public abstract Table getTable();

    protected SQLiteDatabase openDatabase() {
        return getDatabase().getWritableDatabase();
    }

    public String getTableName() {
        return getTable().getTableName();
    }

    /**
     * The key column (Table.getKeyColumn).
     */
    public String getPrimaryKey() {
        return getTable().getKeyColumn();
    }

    /**
     * The columns in cursor order (Table.getColumns).
     */
    public String[] getColumns() {
        return getTable().getColumns();
    }

    public boolean isDatabaseAvailable(SQLiteDatabase db) {
        return db != null && db.isOpen();
    }

    /**
     * Inserts the entity, replacing a row with the same key, and gives it its new row id.
     */
    public long insert(T entity) {
        SQLiteDatabase db = openDatabase();
        if (!isDatabaseAvailable(db)) {
            return -1;
        }
        long rowId = db.insertWithOnConflict(getTableName(), null, toContentValues(entity),
                SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId != -1 && entity instanceof DownloadEntry) {
            ((DownloadEntry) entity).setRowId(rowId);
        }
        return rowId;
    }

    public int update(T entity) {
        SQLiteDatabase db = openDatabase();
        if (!isDatabaseAvailable(db)) {
            return 0;
        }
        ContentValues values = toContentValues(entity);
        return db.update(getTableName(), values, getPrimaryKey() + "=?",
                new String[]{values.getAsString(getPrimaryKey())});
    }

    public int delete(String key) {
        SQLiteDatabase db = openDatabase();
        if (!isDatabaseAvailable(db)) {
            return 0;
        }
        return db.delete(getTableName(), getPrimaryKey() + "=?", new String[]{key});
    }

    /**
     * Runs the job on a background thread; an exception from it goes to job.onError.
     */
    public void runTask(final Job job) {
        ExecutorHelper.runOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    job.execute();
                } catch (Exception e) {
                    job.onError(e);
                }
            }
        });
    }

    /**
     * Reads every row on the caller's thread.
     */
    public List<T> loadAll(AsyncLoader.Transformer<T> transformer) {
        return query(transformer, null, null, null, null, null, null);
    }

    public void loadAsync(AsyncLoader.Transformer<T> transformer, AsyncLoader.ResultCallback<List<T>> callback) {
        loadAsync(transformer, callback, null, null, null, null, null, null);
    }

    /**
     * Reads the rows matching the query parts (as in SQLiteDatabase.query) on a background thread
     * and hands the list to the callback on the main thread.
     */
    public void loadAsync(final AsyncLoader.Transformer<T> transformer,
                          final AsyncLoader.ResultCallback<List<T>> callback,
                          final String selection, final String[] selectionArgs, final String groupBy,
                          final String having, final String orderBy, final String limit) {
        ExecutorHelper.runOnBackground(new Runnable() {
            @Override
            public void run() {
                List<T> result;
                Throwable error = null;
                try {
                    result = query(transformer, selection, selectionArgs, groupBy, having, orderBy, limit);
                } catch (Exception e) {
                    Log.e(getDaoName(), "load failed", e);
                    result = new ArrayList<T>();
                    error = e;
                }
                final List<T> list = result;
                final Throwable err = error;
                if (callback != null) {
                    MainThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(err == null, list, err);
                        }
                    });
                }
            }
        });
    }

    private List<T> query(AsyncLoader.Transformer<T> transformer, String selection, String[] selectionArgs,
                          String groupBy, String having, String orderBy, String limit) {
        List<T> list = new ArrayList<T>();
        SQLiteDatabase db = openDatabase();
        if (!isDatabaseAvailable(db)) {
            return list;
        }
        Cursor cursor = db.query(getTableName(), getColumns(), selection, selectionArgs, groupBy,
                having, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T entity = fromCursor(cursor);
                if (entity != null && transformer != null) {
                    entity = transformer.transform(entity);
                }
                if (entity != null) {
                    list.add(entity);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
