package com.welvevia.kuaiqu.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the shared storage that holds pictures, with the paths of its pictures.
 */
public class ImageFolder {
	private String dir;
	private List<String> imagePaths = new ArrayList<>();

	public ImageFolder(String dir) {
		this.dir = dir;
	}

	void addImagePath(String path) {
		imagePaths.add(path);
	}

	public String getName() {
		return new File(dir).getName();
	}

	/** The cover picture, or "" for a folder without pictures. */
	public String getFirstImagePath() {
		return imagePaths.isEmpty() ? "" : imagePaths.get(0);
	}

	public int getCount() {
		return imagePaths.size();
	}

	/** Absolute paths of the folder's pictures. */
	public List<String> getImagePaths() {
		return imagePaths;
	}
}
