package vn.tungdx.mediapicker;

import android.content.Context;

/**
 * Stand-in for the media picker library's MediaItem: one picked file.
 */
public class MediaItem {
	private final String mPath;

	public MediaItem(String path) {
		mPath = path;
	}

	/** The file's path on the storage. */
	public String getPathOrigin(Context context) {
		return mPath;
	}
}
