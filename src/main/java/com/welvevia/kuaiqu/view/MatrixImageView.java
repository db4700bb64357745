/*
 * Keeps one Matrix as the picture's only transform. fitImage resets it to the fitted scale when
 * the drawable or size changes, the scale detector scales it around the pinch focus, and the
 * gesture detector translates it while zoomed. Every change goes through applyMatrix, which snaps
 * the picture back to centred or edge-covering before the view uses it.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its picture, zooms it with two fingers (up to 4 times the fitted
 * size) and pans it when zoomed. While the user works on a zoomed picture, the moving listener
 * is told (startDrag) so that a pager around it does not turn the page; stopDrag ends that.
 */
public class MatrixImageView extends ImageView {

	public interface OnMovingListener {
		void startDrag();

		void stopDrag();
	}

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	private static final float MAX_ZOOM = 4;

	private Matrix mMatrix = new Matrix();
	/**
	 * The fitted scale is also the zoom floor, so a pinch can never shrink the picture below
	 * fitting.
	 */
	private float mFitScale = 1;
	private boolean mDragging;
	private OnMovingListener mMovingListener;
	private OnSingleTapListener mSingleTapListener;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapListener != null) {
					mSingleTapListener.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (isZoomed()) {
					mMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// For example, a fit of 0.5, a current scale of 1.8 and a factor of 1.25 ask for
				// 2.25; this is capped at 2.0, so postScale multiplies by 2.0 / 1.8.
				float target = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
				mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setOnMovingListener(OnMovingListener listener) {
		mMovingListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Shows the whole picture as large as it fits, centred. */
	private void fitImage() {
		Drawable d = getDrawable();
		// Waits until the view has a width and the drawable a real size, which also keeps the
		// divisions below off zero; onSizeChanged calls again once laid out.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(mFitScale, mFitScale);
		applyMatrix();
	}

	/**
	 * The x scale stands for both axes because the matrix is only scaled uniformly and translated.
	 */
	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		// The 1% margin stops float rounding after pinching back to the floor from counting as
		// zoomed.
		return getScale() > mFitScale * 1.01f;
	}

	/** Centres a picture smaller than the view and keeps a larger one covering it, then shows it. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		mMatrix.postTranslate(fixOffset(r.left, r.right, getWidth()), fixOffset(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	/**
	 * Gives one axis's shift: a picture that fits is centred, e.g. start 10, end 90, size 200
	 * gives (200 - 90 - 10) / 2 = 50, moving it to 60..140; a larger one has any gap at an edge
	 * closed.
	 */
	private static float fixOffset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A second finger starts a drag even at the fitted size, so the parent does not take a
		// pinch.
		if ((action == MotionEvent.ACTION_DOWN && isZoomed()) || action == MotionEvent.ACTION_POINTER_DOWN) {
			setDragging(true);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setDragging(false);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private void setDragging(boolean dragging) {
		// The listener hears only changes, so repeated pointer-downs send a single startDrag.
		if (dragging != mDragging && mMovingListener != null) {
			if (dragging) {
				mMovingListener.startDrag();
			} else {
				mMovingListener.stopDrag();
			}
		}
		mDragging = dragging;
	}
}
