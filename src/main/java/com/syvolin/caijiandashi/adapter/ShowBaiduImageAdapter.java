/*
 * Adapter for BaiduImageInfo results: each bind passes objURL to setImageByUrl, which loads it
 * from the network when the URL starts with http.
 */
package com.syvolin.caijiandashi.adapter;

import android.content.Context;

import com.syvolin.caijiandashi.R;
import com.welvevia.kuaiqu.model.BaiduImageInfo;

import java.util.List;

/**
 * Grid of found images, each loaded from its objURL.
 */
public class ShowBaiduImageAdapter extends MyAbstractAdapter<BaiduImageInfo> {

	public ShowBaiduImageAdapter(Context context, List<BaiduImageInfo> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}

	@Override
	public void convert(MyViewHolder helper, BaiduImageInfo item, int position) {
		helper.setImageByUrl(R.id.grid_image, item.objURL);
	}
}
