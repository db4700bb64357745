/*
 * Popup that lists image folders, built on BasePopuwindowForListView with the folder list as data.
 * initViews binds each folder to a list_dir_item row showing its name, cover image and image
 * count. initEvents forwards a tapped folder to the listener set through setOnImageDirSelected.
 */
package com.welvevia.kuaiqu.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvolin.caijiandashi.R;
import com.syvolin.caijiandashi.adapter.MyAbstractAdapter;
import com.welvevia.kuaiqu.data.ImageFolder;

import java.io.File;
import java.util.List;

public class ListImageDirPopupwindow extends BasePopuwindowForListView<ImageFolder>{
	
	public interface OnImageDirSelected
	{
		void selected(ImageFolder folder);
		void updateDir();
	}

	private OnImageDirSelected mImageDirSelected;
	private ListView mListDir;

	
	/**
	 * The list view is looked up here and again in initViews, both times under id_list_dir.
	 */
	public ListImageDirPopupwindow(int width, int height,List<ImageFolder> datas, View convertView) {
		super(convertView, width, height, true, datas);
		mListDir = (ListView) convertView.findViewById(R.id.id_list_dir);
	}

	@Override
	protected void beforeInitWeNeedSomeParams(Object... params) {
		
	}

	@Override
	public void initViews() {
		mListDir = (ListView) findViewById(R.id.id_list_dir);
		mListDir.setAdapter(new MyAbstractAdapter<ImageFolder>(
				context, mDatas, R.layout.list_dir_item) {

			@Override
			public void convert(MyViewHolder helper, ImageFolder item, int position) {
				// The condition passes only for a non-null folder whose cover path is non-null.
				if (item != null
						&& (item == null || item.getFirstImagePath() != null)) {
					helper.setText(R.id.id_dir_item_name, item.getName());
					// 没有封面路径时不再显示图片和数量
					if (item.getFirstImagePath().equals("")) {
						return;
					}
					// File.length() returns 0 for a missing file, so the cover is loaded only from
					// an existing, non-empty file.
					if (new File(item.getFirstImagePath()).length() > 0) {
						helper.setImageByUrl(R.id.id_dir_item_image,
								item.getFirstImagePath());
					}
					helper.setText(R.id.id_dir_item_count,
							item.getCount() + "张");
				}
			}
		});
	}

	@Override
	public void init() {
	}

	public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected)
	{
		this.mImageDirSelected = mImageDirSelected;
	}

	@Override
	public void initEvents() {
		mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a listener, taps are ignored.
				if (mImageDirSelected != null)
				{
					mImageDirSelected.selected(mDatas.get(position));
				}

			}
		});
	}

}
