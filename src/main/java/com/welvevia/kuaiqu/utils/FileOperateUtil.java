package com.welvevia.kuaiqu.utils;

import android.content.Context;

import java.io.File;

public class FileOperateUtil {

	/** Deletes the file, then rescans its path so the gallery drops it too. */
	public static void deleteSourceFile(String path, Context context) {
		File file = new File(path);
		if (file.delete()) {
			ImageUtils.fileScan(context, path);
		}
	}
}
