package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The app's Button. */
public class FMSButton extends Button {

	public FMSButton(Context context) {
		super(context);
	}

	public FMSButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FMSButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
