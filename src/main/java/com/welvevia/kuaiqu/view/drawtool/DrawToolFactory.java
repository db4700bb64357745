package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Makes the drawing tool of a style: 7 (repaint box) and 8 (crop box) draw boxes, any other
 * style draws free-hand.
 */
public class DrawToolFactory {

	public static DrawTool createDrawTool(Context context, int style) {
		float density = context.getResources().getDisplayMetrics().density;
		DrawTool tool;
		switch (style) {
			case 7:
			case 8:
				tool = new RectDrawTool(12 * density);
				break;
			default:
				tool = new PenDrawTool();
				break;
		}
		tool.paint.setColor(Color.RED);
		tool.paint.setStyle(Paint.Style.STROKE);
		tool.paint.setStrokeWidth(3 * density);
		tool.paint.setStrokeJoin(Paint.Join.ROUND);
		tool.paint.setStrokeCap(Paint.Cap.ROUND);
		return tool;
	}
}
