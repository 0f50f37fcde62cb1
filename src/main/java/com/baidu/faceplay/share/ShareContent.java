/*
 * Parcelable holder of share data: text, url, title, a file path and per-network content objects.
 * writeToParcel and the private constructor must use the same field order, text, url, title,
 * filePath, facebookContent, twitterContent, because values are read back by position.
 */
package com.baidu.faceplay.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.faceplay.share.facebook.FacebookShareContent;
import com.baidu.faceplay.share.twitter.MessengerShareContent;

public class ShareContent implements Parcelable {
	
	private String text;
	/**
	 * Used as the intent title and chooser title in text shares, and as the accompanying text in
	 * video shares.
	 */
	private String url;
	/**
	 * AppShare treats this as the local file path of the video to attach.
	 */
	private String title;
	private String filePath;
	private FacebookShareContent facebookContent;
	private MessengerShareContent twitterContent;
	
	public String getUrl() {
		return url;
	}
	
	public void setFacebookContent(FacebookShareContent facebookContent) {
		this.facebookContent = facebookContent;
	}

	public void setTwitterContent(MessengerShareContent twitterContent) {
		this.twitterContent = twitterContent;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public FacebookShareContent getFacebookContent() {
		return facebookContent;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public MessengerShareContent getTwitterContent() {
		return twitterContent;
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(filePath);
		dest.writeParcelable(facebookContent, flags);
		dest.writeParcelable(twitterContent, flags);
	}
	
	private ShareContent(Parcel in) {
		text = in.readString();
		url = in.readString();
		title = in.readString();
		filePath = in.readString();
		// ShareContent's class loader is passed so the nested Parcelable types can be resolved
		// when reading.
		facebookContent = in.readParcelable(ShareContent.class.getClassLoader());
		twitterContent = in.readParcelable(ShareContent.class.getClassLoader());
	}
	
	public ShareContent() {}
	
	/**
	 * CREATOR must be a public static field with this exact name for Android to rebuild instances
	 * from a parcel.
	 */
	public static final Parcelable.Creator<ShareContent> CREATOR = 
								new Parcelable.Creator<ShareContent>() {

		@Override
		public ShareContent[] newArray(int size) {
			return new ShareContent[size];
		}

		@Override
		public ShareContent createFromParcel(Parcel source) {
			return new ShareContent(source);
		}
	};
	
}
