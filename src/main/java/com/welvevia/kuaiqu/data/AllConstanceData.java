package com.welvevia.kuaiqu.data;

import android.os.Environment;

import java.io.File;

/**
 * Names of the app's working folders on the shared storage, all under RootPathName.
 */
public class AllConstanceData {
	public static final String RootPathName = "CaiJianDaShi";
	/** Finished works, listed by the finished-works screen. */
	public static final String SavePathName = "Save";
	/** Thumbnails of the finished videos. */
	public static final String VideoPathName = "Video";
	public static final String ImageTempPathName = "ImageTemp";
	public static final String AudioPathName = "Audio";
	/** Prefix of downloaded picture names. */
	public static final String APP_TAG = "CaiJian_";

	/** The folder's absolute path; RootPathName gives the root folder itself. */
	public static String getNamePath(String name) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + RootPathName;
		if (RootPathName.equals(name)) {
			return root;
		}
		return root + File.separator + name;
	}
}
