package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Text typed into the surface's edit box. Its point is the top left of the edit box in page
 * units; the first baseline lies drawingYOffset below it. Each line of the value is drawn below
 * the one before.
 */
public class DrawingText extends DrawingObject {

	private static final long serialVersionUID = 1L;

	private float textSize;
	private float drawingYOffset;
	private String value = "";

	public DrawingText(int sizePx, int color) {
		this.size = sizePx;
		this.textSize = sizePx;
		this.color = color;
	}

	// The edit box stays where it was put: a drag while placing it moves nothing.
	@Override
	public void touchMove(float x, float y) {
	}

	public void setEditTexxtYCoordinate(float y) {
		if (points.isEmpty()) {
			points.add(new float[] { 0, y });
		}
		points.get(0)[1] = y;
	}

	public float getEditTexxtYTop() {
		return points.get(0)[1];
	}

	public float getStartX() {
		return points.get(0)[0];
	}

	/** Sets the baseline of the first line, in page units. */
	public void setDrawingYCoordinate(float y) {
		drawingYOffset = y - getEditTexxtYTop();
	}

	public float getTextSize() {
		return textSize;
	}

	/** The size the text has now, after any resizing. */
	public float getCurrentSize() {
		return textSize;
	}

	public int getTextColor() {
		return color;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Paint getPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		return paint;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		Paint paint = getPaint();
		float baseline = getEditTexxtYTop() + baselineOffset(paint);
		for (String line : value.split("\n")) {
			canvas.drawText(line, getStartX(), baseline, paint);
			baseline += paint.getFontSpacing();
		}
		super.draw(canvas, scale);
	}

	// Before the edit box has given the baseline, the text sits just below the point.
	private float baselineOffset(Paint paint) {
		return drawingYOffset != 0 ? drawingYOffset : -paint.ascent();
	}

	@Override
	public RectF getFrame() {
		Paint paint = getPaint();
		String[] lines = value.split("\n");
		float width = 0;
		for (String line : lines) {
			width = Math.max(width, paint.measureText(line));
		}
		float left = getStartX();
		float top = getEditTexxtYTop();
		return new RectF(left, top, left + Math.max(width, addPart),
				top + baselineOffset(paint) + paint.descent() + (lines.length - 1) * paint.getFontSpacing());
	}

	@Override
	public boolean isTouched(float x, float y) {
		return getFrame().contains(x, y);
	}

	// The text grows with the height of its frame.
	@Override
	public void scale(float pivotX, float pivotY, float scaleX, float scaleY) {
		super.scale(pivotX, pivotY, scaleX, scaleY);
		textSize *= scaleY;
		drawingYOffset *= scaleY;
	}
}
