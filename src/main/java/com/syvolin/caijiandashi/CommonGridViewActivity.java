package com.syvolin.caijiandashi;

import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grid of the files of a folder.
 */
public abstract class CommonGridViewActivity extends AbstractGridViewActivity<File> implements View.OnClickListener {
	protected RelativeLayout myBackgroundLayout;

	/** The files of the folder that the grid lists. */
	public abstract List<File> getArrayListFromDirPath(String dirPath);

	/** Sorts in place, newest first. */
	protected void collectionsSort(List<File> list) {
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
	}
}
