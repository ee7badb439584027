package com.zalnolin.fmslib;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A WebViewClient that hands URL loading decisions to its delegate. */
public class FMSDelegatingWebViewClient extends WebViewClient {

	private final FMSWebViewClientDelegate delegate;

	public FMSDelegatingWebViewClient(FMSWebViewClientDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return delegate != null && delegate.shouldOverrideUrlLoading(this, view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}
}
