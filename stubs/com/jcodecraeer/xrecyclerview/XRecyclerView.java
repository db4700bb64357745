package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XRecyclerView library: a RecyclerView whose rows are a refresh header row, the
 * added header views, then the adapter's rows. Positions seen by the adapter's view holders count
 * those header rows (one added header puts the first item at 2). A drag down from the top calls
 * onRefresh; coming to rest on the last row calls onLoadMore.
 */
public class XRecyclerView extends RecyclerView {
	private static final int TYPE_REFRESH_HEADER = -10000;
	private static final int TYPE_HEADER = -9999; // header i has TYPE_HEADER + i

	public interface LoadingListener {
		void onRefresh();

		void onLoadMore();
	}

	private final List<View> mHeaderViews = new ArrayList<>();
	private final FrameLayout mRefreshHeader;
	private final ProgressBar mRefreshProgress;
	private LoadingListener mLoadingListener;
	private boolean mRefreshing, mLoadingMore, mNoMore;
	private boolean mPullFromTop;
	private float mDownY;

	public XRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The row has no height while the spinner is hidden.
		mRefreshHeader = new FrameLayout(context);
		mRefreshHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshProgress = new ProgressBar(context);
		mRefreshProgress.setVisibility(GONE);
		mRefreshHeader.addView(mRefreshProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setLoadingListener(LoadingListener listener) {
		mLoadingListener = listener;
	}

	public void setRefreshProgressStyle(int style) {
		// The library's animation styles do not apply: the spinner here is a plain ProgressBar.
	}

	public void setLoadingMoreProgressStyle(int style) {
		// As setRefreshProgressStyle: no load-more animation styles here.
	}

	public void addHeaderView(View view) {
		mHeaderViews.add(view);
	}

	@Override
	public void setAdapter(Adapter adapter) {
		super.setAdapter(new WrapAdapter(adapter));
	}

	public void refreshComplete() {
		mRefreshing = false;
		mRefreshProgress.setVisibility(GONE);
	}

	public void loadMoreComplete() {
		mLoadingMore = false;
	}

	public void setIsnomore(boolean noMore) {
		mNoMore = noMore;
		mLoadingMore = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = e.getY();
			mPullFromTop = isOnTop();
		} else if (e.getActionMasked() == MotionEvent.ACTION_UP && mPullFromTop && isOnTop()
				&& e.getY() - mDownY > 60 * getResources().getDisplayMetrics().density
				&& !mRefreshing && mLoadingListener != null) {
			mRefreshing = true;
			mRefreshProgress.setVisibility(VISIBLE);
			mLoadingListener.onRefresh();
		}
		return super.dispatchTouchEvent(e);
	}

	/** The refresh header row is laid out only while the list shows its top. */
	private boolean isOnTop() {
		return mRefreshHeader.getParent() != null;
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
		// A drag that comes to rest with the last row shown; a pull that starts a refresh does not count.
		if (state == SCROLL_STATE_IDLE && mLoadingListener != null && !mLoadingMore && !mNoMore && !mRefreshing
				&& layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
			mLoadingMore = true;
			mLoadingListener.onLoadMore();
		}
	}

	/** Puts the refresh header row and the header views before the wrapped adapter's rows. */
	private class WrapAdapter extends Adapter<ViewHolder> {
		private final Adapter mAdapter;

		WrapAdapter(Adapter adapter) {
			mAdapter = adapter;
			adapter.registerAdapterDataObserver(new AdapterDataObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}

		private int headerCount() {
			return 1 + mHeaderViews.size();
		}

		@Override
		public int getItemCount() {
			return headerCount() + mAdapter.getItemCount();
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_REFRESH_HEADER;
			} else if (position < headerCount()) {
				return TYPE_HEADER + position - 1;
			}
			return mAdapter.getItemViewType(position - headerCount());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_REFRESH_HEADER) {
				return new ViewHolder(mRefreshHeader) {
				};
			} else if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + mHeaderViews.size()) {
				return new ViewHolder(mHeaderViews.get(viewType - TYPE_HEADER)) {
				};
			}
			return mAdapter.onCreateViewHolder(parent, viewType);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (position >= headerCount()) {
				mAdapter.onBindViewHolder(holder, position - headerCount());
			}
		}
	}
}
