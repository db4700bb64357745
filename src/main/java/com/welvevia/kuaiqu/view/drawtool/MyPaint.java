package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Paint;

/**
 * The paint a drawing tool strokes with.
 */
public class MyPaint extends Paint {

	public MyPaint() {
		super(Paint.ANTI_ALIAS_FLAG);
	}
}
