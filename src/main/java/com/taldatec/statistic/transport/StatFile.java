/*
 * Base for a statistics file kept in the app's private files directory under fileName. Subclasses
 * build the upload payload; data reaches the file directly through writeText and appendText or,
 * via appendJson, through the attached ThrottledWriter, which the constructor links back to this
 * file. Every file operation holds the same per-instance lock, so reads, writes, renames and
 * deletes on one file never interleave.
 */
package com.taldatec.statistic.transport;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.util.FileIo;

import java.io.File;

import org.json.JSONObject;

public abstract class StatFile {
    protected static final boolean debugEnabled = StatAgent.isLogEnabled();
    protected Context context;
    protected String fileName;
    protected ThrottledWriter writer;

    protected String tag = "Stat-" + StatFile.class.getSimpleName();

    protected final Object lock = new Object();

    public StatFile(Context context, String fileName, ThrottledWriter writer) {
        // getClass gives the concrete subclass, so logs name the actual file type.
        tag = "Stat-" + getClass().getSimpleName();

        this.context = context;
        this.fileName = fileName;
        this.writer = writer;
        if (this.writer != null) {
            this.writer.setFile(this);
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * 构建上传数据
     */
    public abstract String buildPayload();

    public void writeText(String json) {
        synchronized (lock) {
            FileIo.writeFile(context, fileName, json);
        }
    }

    protected void appendJson(JSONObject json) {
        // With no writer, or a null object, the record is dropped silently.
        if (writer == null || json == null) return;

        String data = json.toString();
        if (debugEnabled) {
            Log.d(tag, "appendDataByWriter: " + data);
        }

        // Each record is Base64-encoded and terminated with a tab
        data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        data = data + "\t";
        writer.append(data);
    }

    public void appendText(String json) {
        synchronized (lock) {
            FileIo.writeFileWithMode(context, fileName, json);
        }
    }

    public boolean exists() {
        synchronized (lock) {
            return context.getFileStreamPath(fileName).exists();
        }
    }

    public boolean delete() {
        synchronized (lock) {
            boolean deleteSucc = false;
            // Returns false both when the file is missing and when deletion fails.
            if (context.getFileStreamPath(fileName).exists()) {
                deleteSucc = context.deleteFile(fileName);
            }
            return deleteSucc;
        }
    }

    /**
     * 重命名
     *
     * @param newName 新文件名
     * @return true ： 重命名成功 other ：失败
     */
    public boolean rename(String newName) {
        synchronized (lock) {
            //如果已经存在，则删除旧文件
            File newFile = context.getFileStreamPath(newName);
            if (newFile.exists()) {
                // The old target is deleted first, so a failed rename can still leave it gone;
                // fileName changes only when renameTo succeeds.
                context.deleteFile(newName);
            }

            // 重命名原来的文件
            File originFile = context.getFileStreamPath(fileName);
            boolean result = originFile.renameTo(newFile);
            if (result) {
                fileName = newName;
            }

            return result;
        }
    }

    public long getSize() {
        synchronized (lock) {
            return FileIo.fileLength(context, fileName);
        }
    }

    public String readText() {
        synchronized (lock) {
            return FileIo.readStringFromFile(context, fileName);
        }
    }
}
