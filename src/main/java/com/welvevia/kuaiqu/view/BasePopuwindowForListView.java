package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup over a list of datas. The constructor runs beforeInitWeNeedSomeParams, initViews,
 * initEvents and init in this order.
 */
public abstract class BasePopuwindowForListView<T> extends PopupWindow {
	protected Context context;
	protected List<T> mDatas;

	public BasePopuwindowForListView(View contentView, int width, int height, boolean focusable, List<T> datas) {
		super(contentView, width, height, focusable);
		context = contentView.getContext();
		mDatas = datas;
		// A background makes a touch outside close the popup
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setTouchable(true);
		setOutsideTouchable(true);
		beforeInitWeNeedSomeParams();
		initViews();
		initEvents();
		init();
	}

	protected abstract void beforeInitWeNeedSomeParams(Object... params);

	public abstract void initViews();

	public abstract void initEvents();

	public abstract void init();

	public View findViewById(int id) {
		return getContentView().findViewById(id);
	}
}
