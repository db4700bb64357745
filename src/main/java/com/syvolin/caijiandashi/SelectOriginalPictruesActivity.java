/*
 * Lets the user pick one image. The grid shows the image paths of the chosen folder, and the
 * folders come from GetImageFolderSingleInstance. A popup list under the folder button switches
 * folders through the selected callback, which replaces the paths, relabels the button and closes
 * the popup. The first folder is shown on open, and tapping a cell returns its path and closes the
 * screen.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.syvolin.caijiandashi.adapter.MyAbstractAdapter;
import com.welvevia.kuaiqu.data.GetImageFolderSingleInstance;
import com.welvevia.kuaiqu.data.ImageFolder;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.view.ListImageDirPopupwindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture picker: the pictures of one folder in a grid, the folder chosen from a popup list. A tap
 * answers result code 1 with the picture's path in "image_path".
 */
public class SelectOriginalPictruesActivity extends Activity implements ListImageDirPopupwindow.OnImageDirSelected {
	/**
	 * The adapter keeps this same list object, so selected clears and refills it in place rather
	 * than assigning a new list.
	 */
	private final List<String> mImagePaths = new ArrayList<>();
	private MyAbstractAdapter<String> mAdapter;
	private Button mDirButton;
	private ListImageDirPopupwindow mDirPopupwindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_select_pictures);
		findViewById(R.id.select_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAdapter = new MyAbstractAdapter<String>(this, mImagePaths, R.layout.baiduimage_grid_view) {
			@Override
			public void convert(MyViewHolder helper, String item, int position) {
				helper.setImageByUrl(R.id.grid_image, item);
			}
		};
		GridView gridView = (GridView) findViewById(R.id.select_grid);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid has no header cells, so the grid position maps straight into
				// mImagePaths.
				setResult(1, new Intent().putExtra("image_path", mImagePaths.get(position)));
				finish();
			}
		});

		List<ImageFolder> folders = GetImageFolderSingleInstance.Instance(this).getImageFolders();
		View popupView = LayoutInflater.from(this).inflate(R.layout.list_dir_popup, null);
		// The popup spans the screen width and seven tenths of the screen height; for example, a
		// 1920 px tall screen gives 1344 px.
		mDirPopupwindow = new ListImageDirPopupwindow(ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDisplayMetrics().heightPixels * 7 / 10, folders, popupView);
		mDirPopupwindow.setOnImageDirSelected(this);
		mDirButton = (Button) findViewById(R.id.select_dir);
		mDirButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDirPopupwindow.showAsDropDown(mDirButton);
			}
		});
		// With no folders, the grid stays empty and the button keeps its layout text, and get(0)
		// is never reached.
		if (!folders.isEmpty()) {
			selected(folders.get(0));
		}
	}

	@Override
	public void selected(ImageFolder folder) {
		mImagePaths.clear();
		mImagePaths.addAll(folder.getImagePaths());
		mAdapter.notifyDataSetChanged();
		mDirButton.setText(folder.getName());
		mDirPopupwindow.dismiss();
	}

	@Override
	public void updateDir() {
		// Only redraws the grid; the folder on show and its paths stay as they were.
		mAdapter.notifyDataSetChanged();
	}
}
