package com.zalnolin.fmslib;

import android.webkit.WebView;

/** Decides for an FMSDelegatingWebViewClient whether a URL is handled outside the web view. */
public interface FMSWebViewClientDelegate {
	boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, String url);
}
