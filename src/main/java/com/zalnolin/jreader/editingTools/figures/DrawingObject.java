package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A figure drawn on a page: its points in page units, its colour and size. Moving, resizing by the
 * corner handles of its frame, copying and hit testing work on the points for every figure; each
 * figure draws itself. A bare DrawingObject is an empty figure that draws nothing.
 */
public class DrawingObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	// Reach of a touch, in page units, around a handle or a figure. It follows the surface size.
	protected static float addPart = 20;

	private long id = UUID.randomUUID().getLeastSignificantBits();
	protected int color;
	protected int size;
	protected ArrayList<float[]> points = new ArrayList<float[]>();
	private boolean editableModeOn = false;

	public static void setAddPart(int width, int height) {
		addPart = Math.min(width, height) / 20f;
	}

	public long getId() {
		return id;
	}

	public boolean isEditableModeOn() {
		return editableModeOn;
	}

	public void setEditableModeOn(boolean editableModeOn) {
		this.editableModeOn = editableModeOn;
	}

	public void touchDown(float x, float y, int size, int color) {
		points.clear();
		points.add(new float[] { x, y });
	}

	// The second point follows the finger: the end of an arrow, the far corner of a rectangle.
	public void touchMove(float x, float y) {
		if (points.size() < 2) {
			points.add(new float[] { x, y });
		} else {
			points.set(1, new float[] { x, y });
		}
	}

	public void touchUP(float x, float y) {
		touchMove(x, y);
	}

	/** Draws the frame and handles of a figure in edit mode; figures draw themselves first. */
	public void draw(Canvas canvas, float scale) {
		if (!editableModeOn || points.isEmpty()) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 / scale);
		canvas.drawRect(getFrame(), paint);
		paint.setStyle(Paint.Style.FILL);
		for (float[] handle : getHandles()) {
			canvas.drawCircle(handle[0], handle[1], addPart / 2, paint);
		}
	}

	public RectF getFrame() {
		RectF frame = new RectF(points.get(0)[0], points.get(0)[1], points.get(0)[0], points.get(0)[1]);
		for (float[] p : points) {
			frame.union(p[0], p[1]);
		}
		return frame;
	}

	// Corners of the frame, clockwise from the top left, so that (id + 2) % 4 is the opposite one.
	protected List<float[]> getHandles() {
		RectF f = getFrame();
		return Arrays.asList(new float[] { f.left, f.top }, new float[] { f.right, f.top },
				new float[] { f.right, f.bottom }, new float[] { f.left, f.bottom });
	}

	public int getIdOfREsizableCircle(float x, float y) {
		List<float[]> handles = getHandles();
		for (int i = 0; i < handles.size(); i++) {
			if (Math.hypot(x - handles.get(i)[0], y - handles.get(i)[1]) <= addPart) {
				return i;
			}
		}
		return -1;
	}

	/** Takes the handle id to (x, y), scaling the figure about the opposite corner. */
	public void changeCoordinates(int id, float x, float y) {
		List<float[]> handles = getHandles();
		float[] corner = handles.get(id);
		float[] fixed = handles.get((id + 2) % 4);
		scale(fixed[0], fixed[1], scaleFactor(fixed[0], corner[0], x), scaleFactor(fixed[1], corner[1], y));
	}

	// A side too short to scale, or a drag past the fixed corner, keeps that side as it is.
	private static float scaleFactor(float fixed, float from, float to) {
		float before = from - fixed;
		float after = to - fixed;
		if (Math.abs(before) < 1 || Math.abs(after) < 1 || Math.signum(before) != Math.signum(after)) {
			return 1;
		}
		return after / before;
	}

	public void scale(float pivotX, float pivotY, float scaleX, float scaleY) {
		for (float[] p : points) {
			p[0] = pivotX + (p[0] - pivotX) * scaleX;
			p[1] = pivotY + (p[1] - pivotY) * scaleY;
		}
	}

	public void shiftPosition(int dx, int dy) {
		for (float[] p : points) {
			p[0] += dx;
			p[1] += dy;
		}
	}

	/** True when (x, y) lies within reach of the figure's lines. */
	public boolean isTouched(float x, float y) {
		for (int i = 0; i < points.size(); i++) {
			float[] a = points.get(i);
			float[] b = points.get(Math.min(i + 1, points.size() - 1));
			if (distanceToSegment(x, y, a, b) <= addPart + size / 2f) {
				return true;
			}
		}
		return false;
	}

	private static double distanceToSegment(float x, float y, float[] a, float[] b) {
		float dx = b[0] - a[0];
		float dy = b[1] - a[1];
		float lengthSquared = dx * dx + dy * dy;
		float t = lengthSquared == 0 ? 0
				: Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / lengthSquared));
		return Math.hypot(x - (a[0] + t * dx), y - (a[1] + t * dy));
	}

	/** The popup is centred on the top right corner of the frame. */
	public Point getDeletePopupCoordinates() {
		RectF frame = getFrame();
		return new Point((int) frame.right, (int) frame.top);
	}

	/** A copy with its own points; it keeps the id unless a new one is asked for. */
	public DrawingObject getCopy(boolean withNewId) {
		try {
			DrawingObject copy = (DrawingObject) clone();
			copy.points = new ArrayList<float[]>();
			for (float[] p : points) {
				copy.points.add(p.clone());
			}
			if (withNewId) {
				copy.id = UUID.randomUUID().getLeastSignificantBits();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
