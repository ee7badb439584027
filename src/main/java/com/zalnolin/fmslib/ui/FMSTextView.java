/*
 * A TextView subclass that only forwards the three standard constructors, for creation from code
 * or XML.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's TextView. */
public class FMSTextView extends TextView {

	public FMSTextView(Context context) {
		super(context);
	}

	public FMSTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FMSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
