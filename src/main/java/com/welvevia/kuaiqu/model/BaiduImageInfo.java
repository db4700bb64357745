/*
 * Passes one picture address between components as a Parcelable. Only objURL is written and read
 * back.
 */
package com.welvevia.kuaiqu.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One found web picture; objURL is the address of the full picture.
 */
public class BaiduImageInfo implements Parcelable {
	public String objURL;

	public BaiduImageInfo() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them, and here that is just the one
	 * string.
	 */
	protected BaiduImageInfo(Parcel in) {
		objURL = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(objURL);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0.
		return 0;
	}

	public static final Creator<BaiduImageInfo> CREATOR = new Creator<BaiduImageInfo>() {
		@Override
		public BaiduImageInfo createFromParcel(Parcel in) {
			return new BaiduImageInfo(in);
		}

		@Override
		public BaiduImageInfo[] newArray(int size) {
			return new BaiduImageInfo[size];
		}
	};
}
