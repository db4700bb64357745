/*
 * Grid adapter over finished output files that keeps a multi-selection. Each bind checks the row's
 * box from mSelectedList and chooses the thumbnail by file extension. A tap toggles the file's
 * membership, rebinds every row and passes the same selection list to SelectInterface. A
 * SelectInterface must be set before any tap, clearSelectedList or setSelectedImgsList call,
 * because each of them calls it.
 */
package com.syvolin.caijiandashi.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.syvolin.caijiandashi.R;
import com.welvevia.kuaiqu.data.AllConstanceData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The finished works: pictures show themselves, videos their saved thumbnail, audio only its name.
 * A tap toggles the selection, a long press reports the file.
 */
public class FinishDealAdapter extends MyAbstractAdapter<File> {

	public interface SelectInterface {
		/** Gets the selected list itself, which this adapter keeps changing in place. */
		void selectItem(List<File> mList);

		void onLongClickItem(File mFile);
	}

	/**
	 * Membership goes through File.equals, which compares paths, so a file from a new data list
	 * still matches after setData.
	 */
	private final List<File> mSelectedList = new ArrayList<>();
	private SelectInterface mSelectInterface;

	public FinishDealAdapter(Context context, List<File> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}

	public void setSelectInterface(SelectInterface selectInterface) {
		this.mSelectInterface = selectInterface;
	}

	public void setData(List<File> datas) {
		// This does not notify the adapter, so the grid shows the new list only after
		// notifyDataSetChanged.
		this.mDatas = datas;
	}

	public void clearSelectedList() {
		mSelectedList.clear();
		mSelectInterface.selectItem(mSelectedList);
	}

	public List<File> getSelectImgsList() {
		return mSelectedList;
	}

	public void setSelectedImgsList(List<File> list) {
		mSelectedList.clear();
		mSelectedList.addAll(list);
		mSelectInterface.selectItem(mSelectedList);
	}

	@Override
	public void convert(MyViewHolder helper, final File item, int position) {
		String name = item.getName();
		helper.setText(R.id.item_name, name);
		((CheckBox) helper.getView(R.id.item_select)).setChecked(mSelectedList.contains(item));
		if (name.endsWith(".mp4")) {
			// The video screen saves the thumbnail under the video's name without its extension.
			helper.setImageByUrl(R.id.item_image, AllConstanceData.getNamePath(AllConstanceData.VideoPathName)
					+ File.separator + name.substring(0, name.lastIndexOf(".")));
		} else if (name.endsWith(".mp3") || name.endsWith(".flac") || name.endsWith(".m4a")) {
			((ImageView) helper.getView(R.id.item_image)).setImageDrawable(null);
		} else {
			// Every extension other than mp4, mp3, flac and m4a is treated as a picture and loaded
			// from its own path.
			helper.setImageByUrl(R.id.item_image, item.getAbsolutePath());
		}

		View view = helper.getConvertView();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove returns false when the file was absent, so one call both tests and
				// toggles: an unselected file is added and a selected one is removed.
				if (!mSelectedList.remove(item)) {
					mSelectedList.add(item);
				}
				// Every row is refreshed so that all the checkboxes match the new selection.
				notifyDataSetChanged();
				mSelectInterface.selectItem(mSelectedList);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mSelectInterface.onLongClickItem(item);
				// Returning true consumes the long press, so the tap toggle does not also run.
				return true;
			}
		});
	}
}
