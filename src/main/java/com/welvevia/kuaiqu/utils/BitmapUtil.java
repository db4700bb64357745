/*
 * Creates the folder when it is missing, compresses at quality 100 and reports success as a
 * boolean.
 */
package com.welvevia.kuaiqu.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a bitmap into a folder: PNG for a ".png" name, otherwise JPEG.
 */
public class BitmapUtil {

	public static boolean saveBitmap(Bitmap bitmap, String dirPath, String fileName) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			// If mkdirs fails, the FileOutputStream below throws and the method returns false.
			dir.mkdirs();
		}
		// The match ignores case, so "A.PNG" gives PNG, while ".jpg", ".webp" or no extension all
		// give JPEG.
		Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				return bitmap.compress(format, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			L.l("saveBitmap error: " + e);
			return false;
		}
	}
}
