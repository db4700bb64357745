/*
 * Draws itself entirely from isChecked: a green or light grey rounded track, and a white thumb at
 * the right end when checked and the left end otherwise.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a rounded track with a round thumb, toggled by a click.
 */
public class SwitchButton extends CompoundButton {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		mPaint.setColor(isChecked() ? 0xFF4CAF50 : Color.LTGRAY);
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// Shrinking the radius by 2 leaves a rim of track colour around the thumb.
		canvas.drawCircle(isChecked() ? w - r : r, r, r - 2, mPaint);
	}
}
