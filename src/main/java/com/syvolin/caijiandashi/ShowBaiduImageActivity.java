/*
 * Shows a grid of image results from the launching intent and previews a tapped one. InitData
 * appends the "all_find" list from the "DATA" bundle to mGridViewDataList and binds the adapter
 * and click listener to mGridView, so initView must set mGridView first. A tap sends that item's
 * objURL as a one-element list to MultiImagePreviewActivity, started for a result with request
 * code FROM_BAIDU.
 */
package com.syvolin.caijiandashi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.syvolin.caijiandashi.adapter.ShowBaiduImageAdapter;
import com.welvevia.kuaiqu.model.BaiduImageInfo;

import java.util.ArrayList;

public class ShowBaiduImageActivity extends AbstractGridViewActivity{
	private Button mBackButton;
	private Button mDownloadAllButton;
	public static int FROM_BAIDU = 1;
	
	/**
	 * Without an intent or a "DATA" bundle, the grid gets no adapter and no click listener.
	 */
	@Override
	protected void InitData() {
		Intent intent=getIntent();
		if(intent !=null){
			Bundle bundle=intent.getBundleExtra("DATA");
			if(bundle!=null){
				mGridViewDataList.addAll(bundle.<BaiduImageInfo>getParcelableArrayList("all_find"));
				mAdapter=new ShowBaiduImageAdapter(this, mGridViewDataList, R.layout.baiduimage_grid_view);
				mGridView.setAdapter(mAdapter);
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
						ArrayList<String> url=new ArrayList<String>();
						// The position indexes the same list the adapter shows, and its elements
						// are cast to BaiduImageInfo.
						url.add(((BaiduImageInfo) mGridViewDataList.get(position)).objURL);
						openPreviewActivity(url);
					}
				});
			}
		}
	}

	/**
	 * Sends the URLs under "AllSelected", with the source tag "showBaidu", inside the "All_Select"
	 * bundle extra.
	 */
	private void openPreviewActivity(ArrayList<String> list){
		Intent intent=null;
		intent = new Intent(this, MultiImagePreviewActivity.class);
		Bundle bundle=new Bundle();
		bundle.putStringArrayList("AllSelected", list);
		bundle.putString("From","showBaidu");
		intent.putExtra("All_Select", bundle);
		this.startActivityForResult(intent, FROM_BAIDU);
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_common_main);
		mGridView=(GridView) findViewById(R.id.common_gridview);
	    mBackButton=(Button) findViewById(R.id.back_showbaiduimage);
	    mDownloadAllButton=(Button) findViewById(R.id.all_download);
	    mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowBaiduImageActivity.this.finish();
			}
		});
	}

}
