package org.zalvatec.absmodel.ui.control;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.zalvatec.abstractionmodule.R;

/**
 * A rounded card used as a toggle button and as a result box. As a toggle, setEnable(false) marks
 * it as the chosen one (filled, not clickable) and setEnable(true) as a choice (outlined,
 * clickable). As a result box, setFinishColorAsUsual() fills it with the result colour and a
 * disabled card is greyed; setDrawableHaveStroke() shows or hides its outline.
 */
public class CustomCorneredLayout extends LinearLayout {

	private int fillColor;
	private boolean haveStroke = true;

	public CustomCorneredLayout(Context context) {
		this(context, null);
	}

	public CustomCorneredLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillColor = color(R.color.cornered_layout_normal);
		updateBackground();
	}

	public void setEnable(boolean enable) {
		setClickable(enable);
		fillColor = color(enable ? R.color.cornered_layout_normal : R.color.cornered_layout_chosen);
		updateBackground();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateBackground();
	}

	public void setFinishColorAsUsual() {
		fillColor = color(R.color.cornered_layout_finish);
		haveStroke = true;
		updateBackground();
	}

	public void setDrawableHaveStroke(boolean haveStroke) {
		this.haveStroke = haveStroke;
		updateBackground();
	}

	private void updateBackground() {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(getResources().getDimension(R.dimen.cornered_layout_radius));
		background.setColor(isEnabled() ? fillColor : color(R.color.cornered_layout_disabled));
		if (haveStroke) {
			background.setStroke(getResources().getDimensionPixelSize(R.dimen.cornered_layout_stroke),
					color(R.color.cornered_layout_stroke));
		}
		setBackground(background);
	}

	private int color(int id) {
		return ContextCompat.getColor(getContext(), id);
	}
}
