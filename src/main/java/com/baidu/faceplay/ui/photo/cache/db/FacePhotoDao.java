/*
 * Converts PhotoInfo records to and from rows of the facephoto table for BaseDao, which runs the
 * queries and writes. A photo becomes column values on write. On read, a photo is built from a
 * cursor, and a row whose stored file has disappeared is deleted and read as null.
 */
package com.baidu.faceplay.ui.photo.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.faceplay.database.FacePlayDbHelper;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.taldatec.common.db.DatabaseCallback;
import com.taldatec.common.db.dao.BaseDao;
import com.taldatec.common.db.table.Table;
import com.taldatec.common.log.Logger;

import java.io.File;

public class FacePhotoDao extends BaseDao {

    public FacePhotoDao(Context aContext) {
        super(aContext);
    }

    public ContentValues toContentValues(PhotoInfo photo) {
        // _id is not written, so the autoincrement column supplies it; the landmark array is
        // stored as text through joinLandmarks.
        ContentValues values = new ContentValues();
        values.put("key", photo.path);
        values.put("originpath", photo.displayName);
        values.put("lastmodified", photo.lastModified);
        values.put("path", photo.filePath);
        values.put("landmarks", PhotoInfo.joinLandmarks(photo.landmarks));
        return values;
    }

    @Override
    public ContentValues toContentValues(Object obj) {
        return toContentValues((PhotoInfo) obj);
    }

    public PhotoInfo toPhoto(Cursor cursor) {
        PhotoInfo photo = new PhotoInfo();
        // Column indices 0 to 5 follow FacePhotoTable.COLOUMNS, so reordering that array breaks
        // these reads.
        photo.setRowId(cursor.getInt(0));
        photo.path = cursor.getString(1);
        photo.displayName = cursor.getString(2);
        photo.lastModified = cursor.getLong(3);
        photo.filePath = cursor.getString(4);
        photo.landmarks = PhotoInfo.splitLandmarks(cursor.getString(5));
        File file = new File(photo.filePath);
        // tag, size and uri are taken from the stored file, not the row, and are only set when
        // that file exists.
        if (file.exists()) {
            photo.tag = file.getName();
            photo.size = file.length();
            photo.uri = Uri.fromFile(file);
        } else {
            Logger.log(FacePhotoDao.class.getSimpleName(), "path is not exist: " + photo.filePath);
            // The row is deleted by its key while it is being read, and null stands for it in
            // place of a photo.
            delete(photo.path);
            photo = null;
        }
        return photo;
    }

    // //////////// overrides from {@link BaseDao}
    @Override
    public String getDaoName() {
        return "FacePhotoDao";
    }

    @Override
    public DatabaseCallback getDatabase() {
        return FacePlayDbHelper.getInstance(getContext());
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return toPhoto(cursor);
    }

    @Override
    public Table getTable() {
        return FacePhotoTable.INSTANCE;
    }

}
