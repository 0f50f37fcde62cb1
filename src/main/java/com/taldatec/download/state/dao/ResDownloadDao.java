package com.taldatec.download.state.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taldatec.common.db.DatabaseCallback;
import com.taldatec.common.db.dao.BaseDao;
import com.taldatec.common.db.table.Table;
import com.taldatec.download.MoboDownload;
import com.taldatec.download.bridge.DownloadConfig;
import com.taldatec.download.database.DownloaderDatabase;
import com.taldatec.download.downloads.DownloadBase;
import com.taldatec.download.manager.DownloadRecord;
import com.taldatec.download.manager.ResType;
import com.taldatec.download.manager.TaskState;

import java.io.File;

public class ResDownloadDao extends BaseDao {

    public ResDownloadDao(Context context) {
        super(context);
    }

    @Override
    protected SQLiteDatabase openDatabase() {
        return DownloaderDatabase.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    public DatabaseCallback getDatabase() {
        return DownloaderDatabase.getInstance(getContext());
    }

    /**
     * The cast means any object BaseDao passes in here must be a DownloadRecord.
     */
    @Override
    public ContentValues toContentValues(Object obj) {
        return toContentValues((DownloadRecord) obj);
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return toDownloadTask(cursor);
    }

    @Override
    public String getDaoName() {
        return "ResDownloadDao";
    }

    @Override
    public Table getTable() {
        return ResDownloadTable.INSTANCE;
    }

    @Override
    public String getTableName() {
        return "resdownloads";
    }

    @Override
    public String getPrimaryKey() {
        return "sourcekey";
    }

    @Override
    public String[] getColumns() {
        return ResDownloadTable.COLUMNS;
    }

    public ContentValues toContentValues(DownloadRecord task) {
        ContentValues values = new ContentValues();
        values.put(ResDownloadTable.COL_SOURCEKEY, task.sourceKey);
        values.put(ResDownloadTable.COL_DOWNLOADID, task.downloadId);
        values.put(ResDownloadTable.COL_DOWNLOADURI, task.uri);
        values.put(ResDownloadTable.COL_FILENAME, task.storedFileName);
        values.put(ResDownloadTable.COL_FILEPATH, task.filePath);
        values.put(ResDownloadTable.COL_TOTALSIZE, task.totalBytes);
        // Enum values are stored as ordinals, so reordering TaskStatus, TaskState or DownloadState
        // constants changes the meaning of rows already saved.
        values.put(ResDownloadTable.COL_TASKSTATUS, task.downloadStatus.ordinal());
        values.put(ResDownloadTable.COL_RESTYPE, task.getSource().hashCode());
        values.put(ResDownloadTable.COL_RESFILENAME, task.getFileName());
        values.put(ResDownloadTable.COL_RESTITLE, task.getTitle());
        values.put(ResDownloadTable.COL_RESSUBTITLE, task.getSubtitle());
        values.put(ResDownloadTable.COL_RESSIZE, task.getSize());
        values.put(ResDownloadTable.COL_RESMD5, task.getMd5());
        values.put(ResDownloadTable.COL_RESIMAGEURL, task.getImageUrl());
        int currentStatus = task.getStatus().ordinal();
        // 校验中的状态按已完成保存
        values.put(ResDownloadTable.COL_RESSTATUS,
                (task.getStatus() == TaskState.CHECKING
                        ? TaskState.FINISH.ordinal() : currentStatus));
        values.put(ResDownloadTable.COL_DOWNLOAD_STATUS, task.getDownloadState().ordinal());
        // ContentValues stores the boolean as 1 or 0 in the integer column, and it is read back
        // with a not-zero test.
        values.put(ResDownloadTable.COL_ISBROKEN, task.isBroken());
        values.put(ResDownloadTable.COL_RESSTARTUPTIME, task.getStartTime());
        values.put(ResDownloadTable.COL_RESFINISHTIME, task.getDownloadedAt());
        values.put(ResDownloadTable.COL_RESDURATION, task.getElapsedTime());
        // The extra info column is written only while the record's checked flag is set, and the
        // flag is cleared here, so the next conversion of the same record leaves that column out.
        if (task.isChecked()) {
            task.setChecked(false);
            try {
                values.put(ResDownloadTable.COL_EXTRA_INFO, task.getErrorMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    @SuppressWarnings("boxing")
    public DownloadRecord toDownloadTask(Cursor cursor) {
        DownloadRecord task = null;
        int resType = cursor.getInt(8);
        ResType target = null;
        // 取最后一个hashCode与库中restype一致的资源类型
        for (ResType type : DownloadConfig.downloadSources) {
            if (type.hashCode() == resType) {
                target = type;
            }
        }
        if (target == null) {
            if (MoboDownload.debug) {
                Log.e("ResDownloadDao",
                        "toAppDownload error: resType from DB can not match any one of MmDownloadBridge.resTypes");
            }
            return task;
        }
        try {
            // taskClass needs an accessible no-argument constructor; if creating it fails, a plain
            // DownloadRecord is used so the row still loads.
            task = target.taskClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            task = new DownloadRecord();
        }
        task.sourceKey = cursor.getString(1);
        task.downloadId = cursor.getLong(2);
        task.uri = cursor.getString(3);
        task.storedFileName = cursor.getString(4);
        task.filePath = cursor.getString(5);
        task.totalBytes = cursor.getLong(6);
        task.downloadStatus = DownloadBase.TaskStatus.values()[cursor.getInt(7)];
        task.setSource(target);
        task.setFileName(cursor.getString(9));
        task.setTitle(cursor.getString(10));
        task.setSubtitle(cursor.getString(11));
        task.setSize(cursor.getLong(12));
        task.setMd5(cursor.getString(13));
        task.setImageUrl(cursor.getString(14));
        task.setStatus(TaskState.values()[cursor.getInt(15)]);
        task.setDownloadState(DownloadRecord.DownloadState.values()[cursor.getInt(16)]);
        task.setBroken(cursor.getInt(17) != 0);
        // Columns 18 to 20 are start time, finish time and duration.
        task.setStartTime(cursor.getLong(18));
        task.setDownloadedAt(cursor.getLong(19));
        task.setElapsedTime(cursor.getLong(20));
        try {
            // Downloaded bytes come from the file's current length on disk, not from a stored
            // column.
            if (task.filePath != null) {
                task.currentBytes = new File(task.filePath).length();
                // The zero check avoids dividing by zero. Example: 250 of 1000 bytes on disk gives
                // progress 25. A missing file gives length 0, so the progress is 0.
                if (task.totalBytes != 0) {
                    task.setProgress((int) (task.currentBytes * 100 / task.totalBytes));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Column 21 is the extra info text; any exception from onStatusText is caught so the
        // record is still returned.
        try {
            task.onStatusText(cursor.getString(21));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Type 1 deletes rows whose download state is DOWNLOADING and type 2 those that are
     * DOWNLOADED; 0 or any other value leaves the selection null, and SQLiteDatabase.delete then
     * removes every row.
     */
    private void deleteByType(int type) {
        // Timing is measured only when MoboDownload.debug is set.
        long startNanos = 0l;
        if (MoboDownload.debug) {
            Log.d("ResDownloadDao", "clear type: " + type);
            startNanos = System.nanoTime();
        }
        SQLiteDatabase db = openDatabase();
        if (!isDatabaseAvailable(db)) {
            return;
        }
        String selection = null;
        switch (type) {
            case 0:
                break;
            case 1:
                selection = ResDownloadTable.COL_DOWNLOAD_STATUS + "="
                        + DownloadRecord.DownloadState.DOWNLOADING.ordinal();
                break;

            case 2:
                selection = ResDownloadTable.COL_DOWNLOAD_STATUS + "="
                        + DownloadRecord.DownloadState.DOWNLOADED.ordinal();
                break;
            default:
                break;
        }
        int count = db.delete(ResDownloadTable.TABLE_NAME, selection, null);
        if (MoboDownload.debug) {
            Log.d("ResDownloadDao", "delete all the records, count " + count + " take nano "
                    + (System.nanoTime() - startNanos));
        }
    }

    /**
     * The type is captured by the Job, which BaseDao.runTask executes by calling deleteByType.
     */
    public void clearByType(final int type) {
        Job job = new Job() {

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void execute() {
                deleteByType(type);
            }
        };
        runTask(job);
    }
}
