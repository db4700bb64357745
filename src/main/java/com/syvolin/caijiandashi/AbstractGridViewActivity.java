package com.syvolin.caijiandashi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the grid screens: the subclass sets the content view and mGridView in initView, then
 * fills mGridViewDataList and mAdapter in InitData.
 */
public abstract class AbstractGridViewActivity<T> extends Activity {
	protected GridView mGridView;
	protected List<T> mGridViewDataList = new ArrayList<>();
	protected BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		InitData();
	}

	protected abstract void initView();

	protected abstract void InitData();
}
