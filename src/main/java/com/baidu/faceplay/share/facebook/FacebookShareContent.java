/*
 * What a Facebook post carries: the message text and the link shared with it.
 */
package com.baidu.faceplay.share.facebook;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookShareContent implements Parcelable {

    private String text;
    private String url;

    public FacebookShareContent() {}

    /**
     * Reads in the same order writeToParcel writes, text then url; changing one order without the
     * other brings the fields back swapped.
     */
    private FacebookShareContent(Parcel in) {
        text = in.readString();
        url = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(url);
    }

    /**
     * Android uses this to rebuild instances from a Parcel, for example when the content travels
     * in an Intent or Bundle; it must be public, static and named CREATOR.
     */
    public static final Parcelable.Creator<FacebookShareContent> CREATOR =
            new Parcelable.Creator<FacebookShareContent>() {

        @Override
        public FacebookShareContent[] newArray(int size) {
            return new FacebookShareContent[size];
        }

        @Override
        public FacebookShareContent createFromParcel(Parcel source) {
            return new FacebookShareContent(source);
        }
    };
}
