/*
 * Records the stroke as a Path in bitmap coordinates; after each touch the start and end fields
 * are rewritten to the path's bounding box, and offset moves path and box together.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A free-hand stroke. startX..endY hold the stroke's bounds.
 */
public class PenDrawTool extends EndDrawTool {
	private Path path = new Path();

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		// The superclass removes the bitmap offset and leaves the point in endX/endY, which feeds
		// the path before the fields become bounds.
		super.setDrawPoint(x, y, event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path = new Path();
			path.moveTo(endX, endY);
		} else {
			path.lineTo(endX, endY);
		}
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		startX = bounds.left;
		startY = bounds.top;
		endX = bounds.right;
		endY = bounds.bottom;
	}

	@Override
	protected void offset(float dx, float dy) {
		super.offset(dx, dy);
		path.offset(dx, dy);
	}

	@Override
	protected void drawShape(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PenDrawTool tool = (PenDrawTool) super.clone();
		// A fresh Path is needed because the shallow clone would share one, so moving the copy
		// would move the original.
		tool.path = new Path(path);
		return tool;
	}
}
