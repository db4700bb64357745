package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A tool that knows when its shape is finished (the finger went up). A shape still being drawn
 * is painted on the view, shifted by the bitmap's offset; a finished one is painted into the
 * bitmap itself, unshifted.
 */
public abstract class EndDrawTool extends DrawTool {
	private boolean doneFlag = false;

	public boolean getDoneFlag() {
		return doneFlag;
	}

	public void setDoneFlag(boolean doneFlag) {
		this.doneFlag = doneFlag;
	}

	@Override
	public void drawTool(Canvas canvas) {
		canvas.save();
		if (!doneFlag) {
			canvas.translate(canvasMarginLeft, canvasMarginTop);
		}
		drawShape(canvas);
		canvas.restore();
	}

	/** Draws the shape in bitmap coordinates. */
	protected abstract void drawShape(Canvas canvas);

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		x -= canvasMarginLeft;
		y -= canvasMarginTop;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = x;
			startY = y;
			doneFlag = false;
		} else {
			doneFlag = event.getAction() == MotionEvent.ACTION_UP;
		}
		endX = x;
		endY = y;
	}
}
