package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** A see-through highlight rectangle between the touch-down point and the far corner. */
public class DrawingRect extends DrawingObject {

	private static final long serialVersionUID = 1L;

	// The highlight lets the page show through: about two fifths opaque.
	private static final int HIGHLIGHT_ALPHA = 100;

	public DrawingRect(int color) {
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		if (!points.isEmpty()) {
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setAlpha(HIGHLIGHT_ALPHA * Color.alpha(color) / 255);
			canvas.drawRect(getFrame(), paint);
		}
		super.draw(canvas, scale);
	}

	@Override
	public boolean isTouched(float x, float y) {
		return getFrame().contains(x, y);
	}
}
