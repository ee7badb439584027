/*
 * A WebView subclass that only forwards the code and XML-inflation constructors.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The app's WebView. */
public class FMSWebView extends WebView {

	public FMSWebView(Context context) {
		super(context);
	}

	public FMSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
