package com.welvevia.kuaiqu.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Tells the media scanner about a file, or about each file of a directory.
 */
public class ImageUtils {

	public static void fileScan(Context context, String path) {
		File file = new File(path);
		String[] paths;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			paths = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				paths[i] = files[i].getAbsolutePath();
			}
		} else {
			paths = new String[] { file.getAbsolutePath() };
		}
		MediaScannerConnection.scanFile(context, paths, null, null);
	}
}
