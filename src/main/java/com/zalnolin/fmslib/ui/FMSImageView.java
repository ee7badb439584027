package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image can be tinted with the colour held in its tag (e.g. "#007AFF").
 */
public class FMSImageView extends ImageView {

	public FMSImageView(Context context) {
		super(context);
	}

	public FMSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FMSImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows the drawable tinted with the tag's colour in the given mode (untinted without one). */
	public void setImageResource(int resId, PorterDuff.Mode mode) {
		setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
		if (getTag() instanceof String) {
			setColorFilter(Color.parseColor((String) getTag()), mode);
		} else {
			clearColorFilter();
		}
	}
}
