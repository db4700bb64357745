package com.welvevia.kuaiqu.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and the display density.
 */
public class AndroidScreenUtil {

	public static class DisplaySize {
		public int width;
		public int height;
	}

	public static DisplaySize getDisplaySize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		DisplaySize size = new DisplaySize();
		size.width = dm.widthPixels;
		size.height = dm.heightPixels;
		return size;
	}

	/** For example 3.0 on a 480 dpi screen. */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
