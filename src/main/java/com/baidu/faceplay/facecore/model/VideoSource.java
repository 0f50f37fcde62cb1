/*
 * A source video: its id, the file to play (videoPath, else backupPath), its landmarks file and
 * its name. Parcelable, since screens pass it in their intents.
 */
package com.baidu.faceplay.facecore.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoSource implements Parcelable {
    public int id;
    public String videoPath;
    public String backupPath;
    public String landmarksPath;
    public String name;

    public VideoSource() {
    }

    protected VideoSource(Parcel in) {
        id = in.readInt();
        videoPath = in.readString();
        backupPath = in.readString();
        landmarksPath = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(videoPath);
        dest.writeString(backupPath);
        dest.writeString(landmarksPath);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoSource> CREATOR = new Creator<VideoSource>() {
        @Override
        public VideoSource createFromParcel(Parcel in) {
            return new VideoSource(in);
        }

        @Override
        public VideoSource[] newArray(int size) {
            return new VideoSource[size];
        }
    };
}
