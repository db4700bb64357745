package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welvevia.kuaiqu.utils.BitmapUtil;

/**
 * Shows a picture, lets the user paint a mask over a watermark with a pen, repairs the masked
 * pixels from their surroundings and saves the result.
 */
public class PaintMatMaskDrawView extends AbstractDrawView {
	private int mPenSize = 20;
	/** The painted mask, at the shown bitmap's size. */
	private Bitmap mMaskBitmap;
	private Canvas mMaskCanvas;
	private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mShowMaskPaint = new Paint();
	private float mLastX, mLastY;

	public PaintMatMaskDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskPaint.setColor(Color.RED);
		mMaskPaint.setStyle(Paint.Style.STROKE);
		mMaskPaint.setStrokeCap(Paint.Cap.ROUND);
		mMaskPaint.setStrokeJoin(Paint.Join.ROUND);
		mMaskPaint.setStrokeWidth(mPenSize);
		// The mask is shown half transparent over the picture
		mShowMaskPaint.setAlpha(128);
	}

	public void setPenSize(int size) {
		mPenSize = size;
		mMaskPaint.setStrokeWidth(size);
	}

	public int getPenSize() {
		return mPenSize;
	}

	@Override
	public void setBackgroundBitmap(Bitmap bt, SHOW_TYPE showType, POSITION position) {
		// A new picture starts with an empty mask
		mMaskBitmap = null;
		super.setBackgroundBitmap(bt, showType, position);
	}

	/** Keeps the mask while the shown size stays the same. */
	@Override
	protected void caculateBitmapScale(SHOW_TYPE type) {
		super.caculateBitmapScale(type);
		if (currentBackgroundBitmap == null) {
			mMaskBitmap = null;
		} else if (mMaskBitmap == null || mMaskBitmap.getWidth() != currentBackgroundBitmap.getWidth()
				|| mMaskBitmap.getHeight() != currentBackgroundBitmap.getHeight()) {
			mMaskBitmap = Bitmap.createBitmap(currentBackgroundBitmap.getWidth(),
					currentBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			mMaskCanvas = new Canvas(mMaskBitmap);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMaskBitmap != null) {
			canvas.drawBitmap(mMaskBitmap, currentDrawPoint.x, currentDrawPoint.y, mShowMaskPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMaskBitmap == null) {
			return false;
		}
		float x = event.getX() - currentDrawPoint.x;
		float y = event.getY() - currentDrawPoint.y;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mMaskCanvas.drawPoint(x, y, mMaskPaint);
		} else {
			mMaskCanvas.drawLine(mLastX, mLastY, x, y, mMaskPaint);
		}
		mLastX = x;
		mLastY = y;
		invalidate();
		return true;
	}

	/**
	 * Repairs the masked pixels of the full-size picture from the outside in: each pass gives
	 * every masked pixel that touches known pixels the average of those (of its 8 neighbours),
	 * until none is left. Unmasked pixels are not changed. The mask is then cleared.
	 */
	public void pressDealMat() {
		if (mBackgroundBitmap == null) {
			return;
		}
		int w = mBackgroundBitmap.getWidth();
		int h = mBackgroundBitmap.getHeight();
		int mw = mMaskBitmap.getWidth();
		int mh = mMaskBitmap.getHeight();
		int[] mask = new int[mw * mh];
		mMaskBitmap.getPixels(mask, 0, mw, 0, 0, mw, mh);
		int[] pixels = new int[w * h];
		mBackgroundBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		// A full-size pixel is masked when its shown pixel is
		boolean[] unknown = new boolean[w * h];
		int[] todo = new int[w * h];
		int count = 0;
		for (int y = 0; y < h; y++) {
			int my = Math.min(mh - 1, (int) (y * mBitmapScale));
			for (int x = 0; x < w; x++) {
				int mx = Math.min(mw - 1, (int) (x * mBitmapScale));
				if (Color.alpha(mask[my * mw + mx]) != 0) {
					unknown[y * w + x] = true;
					todo[count++] = y * w + x;
				}
			}
		}

		int[] filled = new int[count];
		int[] colors = new int[count];
		while (count > 0) {
			int done = 0;
			int left = 0;
			for (int k = 0; k < count; k++) {
				int i = todo[k];
				int px = i % w;
				int py = i / w;
				int n = 0, a = 0, r = 0, g = 0, b = 0;
				for (int y = Math.max(0, py - 1); y <= Math.min(h - 1, py + 1); y++) {
					for (int x = Math.max(0, px - 1); x <= Math.min(w - 1, px + 1); x++) {
						int c = pixels[y * w + x];
						if (!unknown[y * w + x]) {
							n++;
							a += Color.alpha(c);
							r += Color.red(c);
							g += Color.green(c);
							b += Color.blue(c);
						}
					}
				}
				if (n > 0) {
					filled[done] = i;
					colors[done++] = Color.argb(a / n, r / n, g / n, b / n);
				} else {
					todo[left++] = i;
				}
			}
			if (done == 0) {
				// Nothing known around what is left: the whole picture was masked
				break;
			}
			// Applied after the pass, so a pass only reads pixels known before it
			for (int k = 0; k < done; k++) {
				pixels[filled[k]] = colors[k];
				unknown[filled[k]] = false;
			}
			count = left;
		}

		mBackgroundBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		mMaskBitmap.eraseColor(Color.TRANSPARENT);
		caculateBitmapScale(currentType);
		invalidate();
	}

	/** Writes the full-size picture into dirPath as a PNG named by the time. */
	public boolean pressSaveMat(String dirPath) {
		if (mBackgroundBitmap == null) {
			return false;
		}
		return BitmapUtil.saveBitmap(mBackgroundBitmap, dirPath, System.currentTimeMillis() + ".png");
	}
}
