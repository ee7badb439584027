package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/** A straight arrow from the touch-down point to the end point; its two ends are its handles. */
public class DrawingArrow extends DrawingObject {

	private static final long serialVersionUID = 1L;

	public DrawingArrow(int size, int color) {
		this.size = size;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		if (points.size() == 2) {
			float[] start = points.get(0);
			float[] end = points.get(1);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(size);
			paint.setStrokeCap(Paint.Cap.ROUND);
			canvas.drawLine(start[0], start[1], end[0], end[1], paint);
			// The head: two strokes at 30 degrees either side of the shaft, three sizes long.
			double angle = Math.atan2(end[1] - start[1], end[0] - start[0]);
			float headLength = Math.max(3 * size, 12);
			for (double side : new double[] { Math.PI / 6, -Math.PI / 6 }) {
				canvas.drawLine(end[0], end[1], (float) (end[0] - headLength * Math.cos(angle + side)),
						(float) (end[1] - headLength * Math.sin(angle + side)), paint);
			}
		}
		super.draw(canvas, scale);
	}

	@Override
	protected List<float[]> getHandles() {
		return points;
	}

	@Override
	public void changeCoordinates(int id, float x, float y) {
		points.set(id, new float[] { x, y });
	}
}
