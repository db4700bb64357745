package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.welvevia.kuaiqu.utils.L;

/**
 * A VideoView that knows its video's frame size and can be given a size of its own.
 */
public class MyVideoView extends VideoView {
	private int mVideoWidth, mVideoHeight;
	private int mScaleWidth, mScaleHeight;

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Reads the frame size from the file first; it stays 0 when it cannot be read. */
	@Override
	public void setVideoPath(String path) {
		mVideoWidth = 0;
		mVideoHeight = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			// A video turned by 90 or 270 degrees is shown with its sides swapped
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			boolean turned = "90".equals(rotation) || "270".equals(rotation);
			mVideoWidth = turned ? height : width;
			mVideoHeight = turned ? width : height;
			retriever.release();
		} catch (Exception e) {
			L.l("video size not read: " + e);
		}
		super.setVideoPath(path);
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	/** Gives the view this size in pixels. */
	public void setVideoScale(int width, int height) {
		mScaleWidth = width;
		mScaleHeight = height;
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = height;
		setLayoutParams(params);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mScaleWidth > 0 && mScaleHeight > 0) {
			setMeasuredDimension(mScaleWidth, mScaleHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
