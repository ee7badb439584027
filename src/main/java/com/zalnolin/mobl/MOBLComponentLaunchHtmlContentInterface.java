package com.zalnolin.mobl;

import android.net.Uri;

/**
 * A launched component that can hand the HTML of one of its own URLs to another component, with
 * no screen of its own (MOBLComponentLaunchMethodGetContent).
 */
public interface MOBLComponentLaunchHtmlContentInterface {

	interface LaunchHtmlCallback {
		void onComplite(String html);

		void onError(String error);
	}

	void getHtmlContentForURL(Uri url, LaunchHtmlCallback callback);
}
