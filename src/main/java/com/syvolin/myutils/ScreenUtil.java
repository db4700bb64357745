/*
 * Passes AndroidScreenUtil's display metrics through, returning the pixel width and height as an
 * android.util.Size and the density unchanged.
 */
package com.syvolin.myutils;

import android.content.Context;
import android.util.Size;

import com.welvevia.kuaiqu.utils.AndroidScreenUtil;

/**
 * Screen size in pixels and the display density.
 */
public class ScreenUtil {

	public static Size getScreenSizeFromDensity(Context context) {
		AndroidScreenUtil.DisplaySize size = AndroidScreenUtil.getDisplaySize(context);
		return new Size(size.width, size.height);
	}

	public static float getDensity(Context context) {
		return AndroidScreenUtil.getDensity(context);
	}
}
