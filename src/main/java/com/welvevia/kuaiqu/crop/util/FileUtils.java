package com.welvevia.kuaiqu.crop.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names for output files.
 */
public class FileUtils {
	public static final String PREFIX_VIDEO = "video";
	public static final String PREFIX_AUDIO = "audio";

	private static long lastTime;

	/**
	 * prefix + "_" + time to the millisecond + extension, e.g. "video_20240131235959123.mp4". The
	 * time is moved on by a millisecond when needed, so no two calls give the same name.
	 */
	public static synchronized String generateFileName(String prefix, String extension) {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return prefix + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(lastTime)) + extension;
	}
}
