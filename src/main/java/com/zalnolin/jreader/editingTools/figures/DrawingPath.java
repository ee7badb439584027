/*
 * Keeps a free-hand stroke as a list of page points and paints it. The base touchDown starts the
 * list with one point, and each touchMove adds the new position unless it repeats the last one.
 * draw strokes the smoothed line, then the base class adds the edit frame and handles.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** A free-hand line through every point the finger passed; its frame's corners resize it. */
public class DrawingPath extends DrawingObject {

	private static final long serialVersionUID = 1L;

	public DrawingPath(int size, int color) {
		this.size = size;
		this.color = color;
	}

	@Override
	public void touchMove(float x, float y) {
		// touchDown must run first, since this reads the point it puts in the list.
		float[] last = points.get(points.size() - 1);
		// Skipping a repeat keeps zero-length steps out of the curve: two moves both reported at
		// (10, 20) add one point.
		if (x != last[0] || y != last[1]) {
			points.add(new float[] { x, y });
		}
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		if (!points.isEmpty()) {
			// Quadratic curves through the midpoints smooth the line between touch samples.
			Path path = new Path();
			float[] previous = points.get(0);
			path.moveTo(previous[0], previous[1]);
			for (int i = 1; i < points.size(); i++) {
				float[] p = points.get(i);
				path.quadTo(previous[0], previous[1], (previous[0] + p[0]) / 2, (previous[1] + p[1]) / 2);
				previous = p;
			}
			// The curves stop at the midpoint of the last two samples, so this segment carries the
			// line on to the finger's last point.
			path.lineTo(previous[0], previous[1]);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(size);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			canvas.drawPath(path, paint);
		}
		super.draw(canvas, scale);
	}
}
