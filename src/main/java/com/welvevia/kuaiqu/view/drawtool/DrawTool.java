package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * One shape drawn over the background bitmap. Its coordinates are bitmap coordinates; the
 * bitmap's on-screen offset is kept in canvasMarginLeft/Top.
 */
public abstract class DrawTool implements Cloneable {
	public float startX, startY, endX, endY;
	public MyPaint paint = new MyPaint();
	public int canvasMarginLeft, canvasMarginTop;
	/** Position in the list of drawn tools, counting the undone ones. */
	public int layerIndex;

	// Last touch point of a move or resize gesture
	protected float lastX, lastY;

	public abstract void drawTool(Canvas canvas);

	/** Follows the finger while the shape is drawn: down, move, up. */
	public abstract void setDrawPoint(float x, float y, MotionEvent event);

	/** Moves the whole shape by the finger's travel since the previous event of the gesture. */
	public void moveDrawTool(float x, float y, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			offset(x - lastX, y - lastY);
		}
		lastX = x;
		lastY = y;
	}

	protected void offset(float dx, float dy) {
		startX += dx;
		startY += dy;
		endX += dx;
		endY += dy;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
