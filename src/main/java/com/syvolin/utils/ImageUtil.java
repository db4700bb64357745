package com.syvolin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.welvevia.kuaiqu.utils.BitmapUtil;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;

/**
 * View backgrounds, and pictures kept on disk encrypted (AES with the app's file key).
 */
public class ImageUtil {
	private static final String FILE_KEY = "syvolin_image_file";

	/** The background is a BitmapDrawable, so its owner can recycle the bitmap later. */
	public static void setViewBackground(Context context, View view, int drawableRes) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
		view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
	}

	/** Writes the bitmap and leaves it usable. */
	public static void saveImgsAndOutNORecycle(Bitmap bitmap, String dir, String fileName) {
		BitmapUtil.saveBitmap(bitmap, dir, fileName);
	}

	/** Writes the bitmap, then recycles it. */
	public static void saveImgsAndOut(Bitmap bitmap, String dir, String fileName) {
		BitmapUtil.saveBitmap(bitmap, dir, fileName);
		bitmap.recycle();
	}

	public static boolean aesEncrypt(String srcPath, String dstPath) {
		try {
			byte[] data = Files.readAllBytes(new File(srcPath).toPath());
			Files.write(new File(dstPath).toPath(), SecurityUtil.cipher(Cipher.ENCRYPT_MODE, FILE_KEY).doFinal(data));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** null when the file is missing or not one of ours. */
	public static Bitmap aesDecrypt(String path) {
		try {
			byte[] data = SecurityUtil.cipher(Cipher.DECRYPT_MODE, FILE_KEY).doFinal(Files.readAllBytes(new File(path).toPath()));
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}
}
