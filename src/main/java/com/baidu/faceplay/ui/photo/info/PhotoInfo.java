/*
 * Holds one photo's metadata and moves it across process boundaries as a Parcel and into storage
 * as a DownloadEntry keyed by path. The Parcel constructor and writeToParcel form a fixed-order
 * pair, so any new parceled field must go into both at the same position. The static helpers turn
 * a landmark array into a comma-separated string and back, and build a key string from path and
 * modification time.
 */
package com.baidu.faceplay.ui.photo.info;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.taldatec.common.db.dao.DownloadEntry;
import com.taldatec.common.utils.CommonUtils;

import java.io.File;

/**
 * Photo record that passes through a Parcel and a database. landmarks may be null.
 */
public class PhotoInfo implements Parcelable, DownloadEntry {
    public long rowId;
    public String path;
    public String displayName;
    public long lastModified;
    public long size;
    public int[] landmarks;

    public String filePath;
    public Uri uri;

    public String tag;

    public PhotoInfo() {
    }

    /**
     * The read order must match writeToParcel exactly: path, displayName, lastModified, filePath,
     * tag, size, landmark count, landmarks.
     */
    public PhotoInfo(Parcel in) {
        this.path = in.readString();
        this.displayName = in.readString();
        this.lastModified = in.readLong();
        this.filePath = in.readString();
        this.tag = in.readString();
        this.size = in.readLong();

        // uri is never parceled; it is rebuilt here from filePath, so filePath must be non-null on
        // the wire, since new File(null) throws NullPointerException.
        this.uri = Uri.fromFile(new File(filePath));
        int count = in.readInt();
        // A count of -1 marks a null landmarks array, so null and empty stay distinct.
        if (count >= 0) {
            this.landmarks = new int[count];
            in.readIntArray(landmarks);
        }
    }

    /**
     * For path "/sdcard/a.jpg" and lastModified 5 the input string is "#/sdcard/a.jpg#5",
     * converted with the platform default charset before being passed to CommonUtils.md5Bytes.
     */
    public static String buildKey(String path, long lastModified) {
        String strKey = "#" + path + "#" + lastModified;
        return CommonUtils.md5Bytes(strKey.getBytes());
    }

    /**
     * {1, 2, 3} gives "1,2,3"; null and empty both give "", so splitLandmarks of that result
     * returns null rather than an empty array.
     */
    public static String joinLandmarks(int[] landmarks) {
        String result = "";
        if (landmarks != null && landmarks.length != 0) {
            StringBuilder sb = new StringBuilder();
            int count = landmarks.length;
            for (int i = 0; i < count; ++i) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(landmarks[i]);
            }
            result = sb.toString();
        }
        return result;
    }

    public static int[] splitLandmarks(String text) {
        int[] result = null;
        // text must not be null. Any item that is not a number makes the whole result null, and
        // "" also gives null.
        String[] items = text.split(",");
        if (items != null && items.length != 0) {
            int len = items.length;
            int[] retval = new int[len];
            try {
                for (int i = 0; i < len; i++) {
                    retval[i] = Integer.parseInt(items[i]);
                }
                result = retval;
            } catch (Exception ex) {
            }
        }

        return result;
    }

    @Override
    public String getKey() {
        // The DownloadEntry key is the raw path, not the buildKey value.
        return path;
    }

    @Override
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // rowId is not written, so a PhotoInfo read back from a Parcel has rowId 0 until setRowId
        // is called.
        dest.writeString(this.path);
        dest.writeString(this.displayName);
        dest.writeLong(this.lastModified);
        dest.writeString(this.filePath);
        dest.writeString(this.tag);
        dest.writeLong(this.size);

        dest.writeInt(this.landmarks != null ? this.landmarks.length : -1);
        if (landmarks != null) {
            dest.writeIntArray(landmarks);
        }
    }

    public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {
        public PhotoInfo createFromParcel(Parcel source) {
            return new PhotoInfo(source);
        }

        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
