/*
 * Shows a list of file paths or URLs as swipeable pages. Each page gets either an image layout,
 * loaded through the shared ImageLoader, or a video layout with a first-frame thumbnail and a play
 * button. Zoomable image views report when a drag starts and stops, and while one is active the
 * pager stops intercepting touches, so panning a zoomed picture does not flip pages. For video
 * pages the adapter shows the extracted frame and posts a delayed message, and the handler then
 * fits the video view inside the thumbnail view while keeping the frame's aspect ratio. Play
 * clicks and single taps are forwarded to listeners set on the pager, and deleting the current
 * page drops its path and rebuilds every page.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.caijiandashi.R;
import com.welvevia.kuaiqu.data.DisplayImageOptions;
import com.welvevia.kuaiqu.data.ImageLoader;
import com.welvevia.kuaiqu.data.MatrixBitmapDisplayer;
import com.welvevia.kuaiqu.utils.FileOperateUtil;
import com.welvevia.kuaiqu.utils.L;

import java.io.IOException;
import java.util.List;

/**
 * 带ImageView的viewPager，用于显示图片
 */
public class ShowPicturePager extends ViewPager implements MatrixImageView.OnMovingListener {

	public static final String TAG = "AlbumViewPager";
	/**
	 * Set and cleared by child MatrixImageViews through startDrag and stopDrag, and read in
	 * onInterceptTouchEvent.
	 */
	private boolean mChildIsBeingDragged = false;

	private ImageLoader mImageLoader;
	/**
	 * One options object is shared by all pages, so per-page fields such as fromNet must be set
	 * before each load.
	 */
	private DisplayImageOptions mOptions;
	private MatrixImageView.OnSingleTapListener onSingleTapListener;
	/**
	 * Stays null until set; play clicks do nothing while it is null.
	 */
	private OnPlayVideoListener onPlayVideoListener = null;

	/** 按缩略图视图尺寸和视频宽高比调整视频显示大小 */
	private Handler mUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The view size is read here, after the delay, because a freshly inflated view reports
			// zero width and height until it has been laid out. Example: a 1920x1080 frame (ratio
			// 1.78) in a 1080x1080 view is wider than the view, so the height becomes 1080/1.78 =
			// 607 and the video is 1080x607. A 1080x1920 frame (ratio 0.56) gives a width of
			// 1080*0.56 = 607 instead.
			PassValue passValue = (PassValue) msg.obj;
			int width = passValue.thumbImageView.getWidth();
			int height = passValue.thumbImageView.getHeight();
			L.l("=====surface width:" + width + "====height:" + height);

			double mRatio = (double) msg.arg1 / msg.arg2;
			double mRatioV = (double) width / height;

			int mVideoWidth = width;
			int mVideoHeight = height;
			if (mRatio > mRatioV) {
				mVideoHeight = (int) ((double) mVideoWidth / mRatio);
			} else {
				mVideoWidth = (int) ((double) mVideoHeight * mRatio);
			}

			passValue.videoView.setVideoScale(mVideoWidth, mVideoHeight);
		}
	};

	public ShowPicturePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageLoader = ImageLoader.getInstance(context);
		// 下载，请求配置
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new MatrixBitmapDisplayer()).build();

	}

	/**
	 * 设置播放视频监听器
	 */
	public void setOnPlayVideoListener(OnPlayVideoListener onPlayVideoListener) {
		this.onPlayVideoListener = onPlayVideoListener;
	}

	/**
	 * 删除当前显示视图的图片
	 */
	public String deleteCurrentPath() {
		// Assumes the adapter set on this pager is a ViewPagerAdapter.
		ViewPagerAdapter pagerAdapter = (ViewPagerAdapter) this.getAdapter();
		return pagerAdapter.deleteCurrentItem(this.getCurrentItem());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves the move events to the child being panned, so the pager does not
		// start a swipe.
		if (mChildIsBeingDragged == true) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void startDrag() {
		mChildIsBeingDragged = true;
	}

	@Override
	public void stopDrag() {
		mChildIsBeingDragged = false;
	}

	public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener singleTapListener) {
		this.onSingleTapListener = singleTapListener;
	}

	public class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Held by reference: deleteCurrentItem removes entries from the caller's own list.
		 */
		private List<String> paths;
		private Context context;

		public ViewPagerAdapter(Context context, List<String> paths) {
			this.paths = paths;
			this.context = context;
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String gs = paths.get(position);

			// Dispatch is by exact, case-sensitive suffix, so "CLIP.MP4" falls through to the
			// image layout; ".mp3" paths also use the video layout.
			if (gs.endsWith(".mp4") || gs.endsWith(".avi") || gs.endsWith(".flv")) {
				return getLayoutFromVideo(container, position);
			} else if (gs.endsWith(".gif")) {
				return getLayoutFromGifImg(container, position);
			} else if(gs.endsWith(".mp3")){
				return getLayoutFromVideo(container, position);
			} else {
				return getLayoutFromImg(container, position);
			}
		}

		/**
		 * 用ImageLoader加载视图到ViewPager中
		 */
		private View getLayoutFromImg(ViewGroup container, int position) {
			View view = View.inflate(context, R.layout.item_album_pager_qushuiyin, null);
			// The page is added to the container and returned as the page object itself, which is
			// why isViewFromObject can compare by identity.
			container.addView(view);
			MatrixImageView img = (MatrixImageView) view.findViewById(com.chibde.R.id.image);
			img.setOnMovingListener(ShowPicturePager.this);
			img.setOnSingleTapListener(onSingleTapListener);
			String path = paths.get(position);
			view.setTag(path);
			
			L.l("==============picture and audio path:" + path);
			// Set for every page: the options are shared, and a local page after a network one
			// is no network image.
			mOptions.fromNet = path.startsWith("http://");

			mImageLoader.loadImage(path, img, mOptions);

			return view;
		}

		/**
		 * 加载音频页面到ViewPager中
		 */
		private View getLayoutFromMP3(ViewGroup container, int position) {
			View view = View.inflate(context, R.layout.item_mp3_pager, null);
			container.addView(view);
			final MyVideoView videoView = (MyVideoView) view.findViewById(R.id.mp3_layout);
			final ImageButton playButton = (ImageButton) view.findViewById(R.id.button_play);
			final ImageView imgBackground = (ImageView) view
					.findViewById(R.id.img_view_background); // 作为视频背景
			TextView textView = (TextView) view.findViewById(R.id.audio_name);

			final String path = paths.get(position);
			// Takes the text after the last '/', e.g. "/sdcard/a/clip.mp4" gives "clip.mp4"; with
			// no '/', lastIndexOf returns -1 and the whole path is used.
			String title = path.substring(path.lastIndexOf("/") + 1);
			textView.setText(title);

			initVideoWidthHeight(path, imgBackground, videoView);

			playButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (onPlayVideoListener != null) {
						onPlayVideoListener.initPlayView(videoView, path, imgBackground, playButton);
						onPlayVideoListener.onClickPlay();
					}
				}
			});

			view.setTag(path);

			return view;
		}

		/**
		 * 加载视频页面到ViewPager中
		 */
		private View getLayoutFromVideo(ViewGroup container, int position) {
			View view = View.inflate(context, R.layout.item_video_pager, null);
			container.addView(view);
			final MyVideoView videoView = (MyVideoView) view.findViewById(R.id.video_layout);
			final ImageButton playButton = (ImageButton) view.findViewById(R.id.button_play);
			final ImageView imgBackground = (ImageView) view
					.findViewById(R.id.img_view_background); // 作为视频背景
			TextView textView = (TextView) view.findViewById(R.id.file_name);

			final String path = paths.get(position);
			String title = path.substring(path.lastIndexOf("/") + 1);
			textView.setText(title);

			initVideoWidthHeight(path, imgBackground, videoView);

			playButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (onPlayVideoListener != null) {
						onPlayVideoListener.initPlayView(videoView, path, imgBackground, playButton);
						onPlayVideoListener.onClickPlay();
					}
				}
			});

			view.setTag(path);

			return view;
		}

		/** 设置视频播放的背景 */
		public void initVideoWidthHeight(String fname, final ImageView thumbImageView,
				final MyVideoView videoView) {

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// An empty name leaves the retriever without a source. Any exception from fetching
				// the frame, or a null frame reaching getWidth, is caught below and logged, and
				// the page then has no thumbnail and no scaling message.
				if (fname.isEmpty() == false) {
					retriever.setDataSource(fname);
				}
				// The frame's pixel size travels as arg1 and arg2 so the handler can compute the
				// video's aspect ratio.
				Bitmap bmp = retriever.getFrameAtTime();
				int iw = bmp.getWidth();
				int ih = bmp.getHeight();

				thumbImageView.setImageBitmap(bmp);
				thumbImageView.invalidate();
				PassValue passValue = new PassValue();
				passValue.path = fname;
				passValue.thumbImageView = thumbImageView;
				passValue.videoView = videoView;
				Message message = new Message();
				message.obj = passValue;
				message.arg1 = iw;
				message.arg2 = ih;
				// 延时后再按视图尺寸调整视频比例
				mUpdateHandler.sendMessageDelayed(message, 100);

			} catch (Exception e) {
				Log.e("SDLMain", "MediaMetadataRetriever exception " + e);

			} finally {
				try {
					// Runs in finally so the retriever's native resources are freed on the failure
					// path too.
					retriever.release();
				} catch (IOException e) {
					Log.e("SDLMain", "MediaMetadataRetriever release " + e);
				}
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added and returned.
			container.removeView((View) object);
		}

		/**
		 * Deletes the page's file through FileOperateUtil and then drops its path. An out-of-range
		 * position makes paths.get throw.
		 */
		public String deleteCurrentItem(int postion) {
			String path = paths.get(postion);
			if (path != null) {
				FileOperateUtil.deleteSourceFile(path, getContext());

				// Removal is by value, so with duplicate paths the first equal entry is removed,
				// which need not be the one at postion.
				paths.remove(path);
				// Because getItemPosition returns POSITION_NONE, this refresh rebuilds the
				// remaining pages.
				notifyDataSetChanged();
				if (paths.size() > 0) {
					// A 1-based label built from the pager's current item after the refresh. With
					// 5 paths, deleting the page at index 2 leaves 4, and the label is "3/4" if
					// the pager stays at index 2.
					return (getCurrentItem() + 1) + "/" + paths.size();
				}

				return "0/0";
			}
			return null;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * 获取要显示的动态图
		 */
		private View getLayoutFromGifImg(ViewGroup container, int position) {

			return null;
		}

		/*
         * 不缓存页面，刷新时重新创建每一页。
         */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	/**
	 * Carries the thumbnail view and video view from initVideoWidthHeight to mUpdateHandler
	 * through Message.obj; path is stored but the handler does not read it.
	 */
	class PassValue {
		String path;
		ImageView thumbImageView;
		MyVideoView videoView;

		public PassValue() {
		}
	}

	/**
	 * 播放音频或视频的监听器
	 */
	public interface OnPlayVideoListener {

		/**
		 * On each click, initPlayView receives the page's views and path before onClickPlay is
		 * called.
		 */
		void initPlayView(MyVideoView videoPlayer, String path, ImageView thumbImageView,
				ImageButton playButton);

		void onClickPlay();
	}
}
