package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The app's EditText. */
public class FMSEditText extends EditText {

	public FMSEditText(Context context) {
		super(context);
	}

	public FMSEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FMSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Sets the hint. Every caller passes false for the flag, which has no effect here. */
	public void setHint(CharSequence hint, boolean flag) {
		setHint(hint);
	}
}
