/*
 * Each range end has its own key in the CONFIG_TAG preferences file. A key that has never been
 * written reads as 0.
 */
package com.welvevia.kuaiqu.ad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The time range chosen for a video cut, in whole seconds; 0 until the range bar has been moved.
 */
public class MyConfig {
	public static final String CONFIG_TAG = "my_config";
	private static final String VIDEO_MIN = "current_video_min";
	private static final String VIDEO_MAX = "current_video_max";

	public static int getCurrentVideoMin(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so the file is visible only to this app.
		return context.getSharedPreferences(CONFIG_TAG, 0).getInt(VIDEO_MIN, 0);
	}

	public static void setCurrentVideoMin(Context context, int seconds) {
		SharedPreferences.Editor ed = context.getSharedPreferences(CONFIG_TAG, 0).edit();
		ed.putInt(VIDEO_MIN, seconds);
		// commit writes the file before it returns, which blocks the calling thread; its boolean
		// result is ignored.
		ed.commit();
	}

	public static int getCurrentVideoMax(Context context) {
		return context.getSharedPreferences(CONFIG_TAG, 0).getInt(VIDEO_MAX, 0);
	}

	public static void setCurrentVideoMax(Context context, int seconds) {
		SharedPreferences.Editor ed = context.getSharedPreferences(CONFIG_TAG, 0).edit();
		ed.putInt(VIDEO_MAX, seconds);
		ed.commit();
	}
}
