package com.welvevia.kuaiqu.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folders of the shared storage that hold pictures (jpg, jpeg, png), found by walking the
 * storage. Created by the first Instance call, which scans once; flashInit scans again.
 */
public class GetImageFolderSingleInstance {
	private static GetImageFolderSingleInstance mInstance;

	private volatile List<ImageFolder> mImageFolders = new ArrayList<>();

	private GetImageFolderSingleInstance() {
		flashInit();
	}

	/** Null until Instance has been called once. */
	public static GetImageFolderSingleInstance getInstance() {
		return mInstance;
	}

	public static synchronized GetImageFolderSingleInstance Instance(Context context) {
		if (mInstance == null) {
			mInstance = new GetImageFolderSingleInstance();
		}
		return mInstance;
	}

	/** Scans the storage again and replaces the folder list. Blocks while it walks. */
	public synchronized void flashInit() {
		List<ImageFolder> folders = new ArrayList<>();
		scanDir(Environment.getExternalStorageDirectory(), folders);
		mImageFolders = folders;
	}

	/** The folders found by the last scan, in walk order. */
	public List<ImageFolder> getImageFolders() {
		return mImageFolders;
	}

	private void scanDir(File dir, List<ImageFolder> folders) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		ImageFolder folder = null;
		for (File file : files) {
			String name = file.getName();
			// Hidden folders (.thumbnails and the like) are skipped.
			if (name.startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				scanDir(file, folders);
			} else if (isImage(name)) {
				if (folder == null) {
					folder = new ImageFolder(dir.getAbsolutePath());
					folders.add(folder);
				}
				folder.addImagePath(file.getAbsolutePath());
			}
		}
	}

	private static boolean isImage(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
	}
}
