/*
 * Generic BaseAdapter over one item layout. getView either reuses the MyViewHolder stored in a
 * recycled row's tag or inflates a new one, then calls the subclass's convert with that position's
 * item. MyViewHolder caches each row's child lookups in a SparseArray and loads images through
 * ImageLoader with options it builds once.
 */
package com.syvolin.caijiandashi.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.caijiandashi.R;
import com.welvevia.kuaiqu.data.DisplayImageOptions;
import com.welvevia.kuaiqu.data.ImageLoader;

import java.util.List;

/**
 * List adapter over one item layout; the subclass fills each row in convert through a MyViewHolder.
 */
public abstract class MyAbstractAdapter<T> extends BaseAdapter {
	protected Context mContext;
	/**
	 * This field is protected and not final so a subclass can swap it, as
	 * FinishDealAdapter.setData does; getCount then follows the new list.
	 */
	protected List<T> mDatas;
	private final int mItemLayoutId;

	public MyAbstractAdapter(Context context, List<T> datas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = datas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever items before it are
		// added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This relies on every returned row carrying its MyViewHolder in its tag, which the
		// holder's constructor sets.
		MyViewHolder holder = convertView == null ? new MyViewHolder(mContext, parent, mItemLayoutId)
				: (MyViewHolder) convertView.getTag();
		convert(holder, getItem(position), position);
		return holder.getConvertView();
	}

	public abstract void convert(MyViewHolder helper, T item, int position);

	/**
	 * Keeps the row view and the child views already looked up in it.
	 */
	public static class MyViewHolder {
		/**
		 * Keyed by view id. An id that is not found caches null, so the next call searches for it
		 * again.
		 */
		private final SparseArray<View> mViews = new SparseArray<>();
		private final View mConvertView;
		private final Context mContext;
		/**
		 * Built once per holder: it caches in memory but not on disk, and shows the stub drawable
		 * while loading and the error drawable on failure.
		 */
		private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true).cacheOnDisk(false).build();

		MyViewHolder(Context context, ViewGroup parent, int layoutId) {
			mContext = context;
			mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
			mConvertView.setTag(this);
		}

		public View getConvertView() {
			return mConvertView;
		}

		@SuppressWarnings("unchecked")
		public <V extends View> V getView(int viewId) {
			View view = mViews.get(viewId);
			if (view == null) {
				view = mConvertView.findViewById(viewId);
				mViews.put(viewId, view);
			}
			return (V) view;
		}

		public MyViewHolder setText(int viewId, String text) {
			((TextView) getView(viewId)).setText(text);
			return this;
		}

		/** Loads a local file or a web address into the ImageView. */
		public MyViewHolder setImageByUrl(int viewId, String filePath) {
			// The flag is written to the shared options before each load: a path starting with
			// "http" loads from the network, any other path loads as a file.
			mOptions.fromNet = filePath.startsWith("http");
			ImageLoader.getInstance(mContext).loadImage(filePath, (ImageView) getView(viewId), mOptions);
			return this;
		}
	}
}
