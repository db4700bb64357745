package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that shows a background bitmap scaled to fit its drawing area, to be drawn on by
 * subclasses.
 */
public abstract class AbstractDrawView extends View {

	public enum SHOW_TYPE {
		SCALE
	}

	public enum POSITION {
		CENTER_CENTER
	}

	/** Where the shown bitmap's top-left corner lies in the view. */
	protected Point currentDrawPoint = new Point();
	/** The original bitmap, full size. */
	protected Bitmap mBackgroundBitmap;
	/** A mutable copy of the original at the shown size. */
	protected Bitmap currentBackgroundBitmap;
	/** Shown size / original size. */
	protected float mBitmapScale = 1;
	/** The area the bitmap is fitted into, set by setViewWidthHeight. */
	protected int mWidth, mHeight;
	protected Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected SHOW_TYPE currentType = SHOW_TYPE.SCALE;

	public AbstractDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewWidthHeight(int width, int height) {
		mWidth = width;
		mHeight = height;
		caculateBitmapScale(currentType);
		invalidate();
	}

	/** A null bitmap clears the view. Only CENTER_CENTER exists as position. */
	public void setBackgroundBitmap(Bitmap bt, SHOW_TYPE showType, POSITION position) {
		mBackgroundBitmap = bt;
		currentType = showType;
		caculateBitmapScale(showType);
		invalidate();
	}

	/**
	 * SCALE fits the original into mWidth x mHeight keeping its ratio (scale 1 while that area
	 * is unknown) and makes a fresh currentBackgroundBitmap from it, centred in the view. For
	 * example, 2000 x 1000 in 1000 x 800 gives a scale of 0.5 and a 1000 x 500 bitmap at (0, 150).
	 */
	protected void caculateBitmapScale(SHOW_TYPE type) {
		if (mBackgroundBitmap == null) {
			currentBackgroundBitmap = null;
			return;
		}
		int bw = mBackgroundBitmap.getWidth();
		int bh = mBackgroundBitmap.getHeight();
		mBitmapScale = 1;
		if (mWidth > 0 && mHeight > 0) {
			mBitmapScale = Math.min((float) mWidth / bw, (float) mHeight / bh);
		}
		int w = Math.max(1, Math.round(bw * mBitmapScale));
		int h = Math.max(1, Math.round(bh * mBitmapScale));
		currentBackgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(currentBackgroundBitmap).drawBitmap(mBackgroundBitmap, null, new Rect(0, 0, w, h), mPaint);
		// Centred in the view itself, which may be larger than the fitted area: the cover view
		// spans the frame around the centred video view.
		currentDrawPoint.set(Math.max(0, (getWidth() - w) / 2), Math.max(0, (getHeight() - h) / 2));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentBackgroundBitmap != null) {
			canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);
		}
	}
}
