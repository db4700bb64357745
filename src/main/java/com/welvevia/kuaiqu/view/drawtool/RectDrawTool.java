package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * A box with two corner handles: the top-right one deletes the box, the bottom-right one
 * resizes it.
 */
public class RectDrawTool extends EndDrawTool {
	private float circleRadius;

	RectDrawTool(float circleRadius) {
		this.circleRadius = circleRadius;
	}

	/** Half the size of a corner handle. */
	public float getCircleRadius() {
		return circleRadius;
	}

	/**
	 * Resizes from the bottom-right handle: the box keeps its top-left corner (startX, startY)
	 * and its bottom-right corner (endX, endY) follows the finger's travel.
	 */
	public void updateDrawTool(float startX, float startY, float endX, float endY, float x, float y, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = x;
			lastY = y;
		}
		this.startX = startX;
		this.startY = startY;
		this.endX = endX + x - lastX;
		this.endY = endY + y - lastY;
		lastX = x;
		lastY = y;
	}

	@Override
	protected void drawShape(Canvas canvas) {
		float left = Math.min(startX, endX);
		float top = Math.min(startY, endY);
		float right = Math.max(startX, endX);
		float bottom = Math.max(startY, endY);
		canvas.drawRect(left, top, right, bottom, paint);

		Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		handlePaint.setColor(paint.getColor());
		handlePaint.setAlpha(255);
		canvas.drawCircle(right, bottom, circleRadius, handlePaint);
		canvas.drawCircle(right, top, circleRadius, handlePaint);
		// A white cross marks the delete handle
		handlePaint.setColor(Color.WHITE);
		handlePaint.setStrokeWidth(circleRadius / 4);
		float d = circleRadius / 2;
		canvas.drawLine(right - d, top - d, right + d, top + d, handlePaint);
		canvas.drawLine(right - d, top + d, right + d, top - d, handlePaint);
	}
}
