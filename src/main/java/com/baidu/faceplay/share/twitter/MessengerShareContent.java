/*
 * Text content for a tweet and for the text shares (Messenger, the chooser): the message and the
 * link that follows it.
 */
package com.baidu.faceplay.share.twitter;

import android.os.Parcel;
import android.os.Parcelable;

public class MessengerShareContent implements Parcelable {

    private String text;
    private String link;

    public MessengerShareContent() {}

    /**
     * Mirrors the order in writeToParcel, text then link; the two must change together or the
     * fields come back swapped.
     */
    private MessengerShareContent(Parcel in) {
        text = in.readString();
        link = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only two strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(link);
    }

    /**
     * Parcelable needs this public static CREATOR field; Android calls createFromParcel to rebuild
     * the content and newArray for typed arrays.
     */
    public static final Parcelable.Creator<MessengerShareContent> CREATOR =
            new Parcelable.Creator<MessengerShareContent>() {

        @Override
        public MessengerShareContent[] newArray(int size) {
            return new MessengerShareContent[size];
        }

        @Override
        public MessengerShareContent createFromParcel(Parcel source) {
            return new MessengerShareContent(source);
        }
    };
}
