/*
 * Holds one saved face video as public fields, filled from a database row by FaceVideoDao or
 * passed between components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order: key, originPath, createTime, thumbPath, name.
 */
package com.baidu.faceplay.ui.drawer.collect.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.taldatec.common.db.dao.DownloadEntry;

import java.io.File;

public class FaceVideoItem implements Parcelable, DownloadEntry{

    public  long rowId;
    public String key;
    public String name;
    public String originPath;
    public long createTime;
    public String thumbPath;
    public Uri thumbUri ;

    public static final Parcelable.Creator<FaceVideoItem> CREATOR
            = new Parcelable.Creator<FaceVideoItem>() {
        public FaceVideoItem createFromParcel(Parcel in) {
            return new FaceVideoItem(in);
        }

        public FaceVideoItem[] newArray(int size) {
            return new FaceVideoItem[size];
        }
    };

    public FaceVideoItem() {

    }
    /**
     * rowId is not parceled, so a copy rebuilt here keeps 0, and thumbUri is derived from
     * thumbPath instead of being read.
     */
    public FaceVideoItem(Parcel in) {
        key = in.readString();
        originPath = in.readString();
        createTime = in.readLong();
        thumbPath = in.readString();
        name = in.readString();
        thumbUri = Uri.fromFile(new File(thumbPath));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(originPath);
        dest.writeLong(createTime);
        dest.writeString(thumbPath);
        dest.writeString(name);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
