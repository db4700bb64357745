package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs choosing a range of the video, reported in percentages (0..100). The
 * screens show the times of the range in their own text.
 */
public class RangeSeekBar extends View {

	public interface OnRangeChangeListener {
		void onRangeChange(double minProgress, double maxProgress);
	}

	private OnRangeChangeListener mListener;
	private double mMin = 0, mMax = 100;
	// 1: the left thumb is dragged, 2: the right one
	private int mDragThumb;
	private float mRadius;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mRadius = 8 * density;
		mPaint.setStrokeWidth(3 * density);
	}

	/** The video's length in seconds: the bar itself works in percentages and shows no times. */
	public void setCurrentVideoDuration(int seconds) {
	}

	/** The listener hears the range shown at once, so an untouched bar is read as it shows. */
	public void setOnRangeChangeListener(OnRangeChangeListener listener) {
		mListener = listener;
		listener.onRangeChange(mMin, mMax);
	}

	private float toX(double percent) {
		return mRadius + (float) (percent / 100 * (getWidth() - 2 * mRadius));
	}

	private double toPercent(float x) {
		double percent = (x - mRadius) * 100 / (getWidth() - 2 * mRadius);
		return Math.max(0, Math.min(100, percent));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() - mRadius - getPaddingBottom();
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(toX(0), y, toX(100), y, mPaint);
		mPaint.setColor(0xFF2196F3);
		canvas.drawLine(toX(mMin), y, toX(mMax), y, mPaint);
		canvas.drawCircle(toX(mMin), y, mRadius, mPaint);
		canvas.drawCircle(toX(mMax), y, mRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The nearer thumb is taken; when both are in one place, the side of the touch decides
				float toMin = Math.abs(x - toX(mMin));
				float toMax = Math.abs(x - toX(mMax));
				mDragThumb = toMin < toMax || (toMin == toMax && x < toX(mMin)) ? 1 : 2;
				// falls through: the touched point already moves the thumb
			case MotionEvent.ACTION_MOVE:
				double percent = toPercent(x);
				if (mDragThumb == 1) {
					mMin = Math.min(percent, mMax);
				} else {
					mMax = Math.max(percent, mMin);
				}
				if (mListener != null) {
					mListener.onRangeChange(mMin, mMax);
				}
				invalidate();
				break;
			default:
				break;
		}
		return true;
	}
}
