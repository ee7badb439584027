package com.zalnolin.mobl;

import android.net.Uri;

/**
 * Opens no screen: asks the launched component for the HTML of a URL and answers through the
 * callback.
 */
public class MOBLComponentLaunchMethodGetContent implements MOBLComponentLaunchMethod {

	private final Uri url;
	private final MOBLComponentLaunchHtmlContentInterface.LaunchHtmlCallback callback;

	public MOBLComponentLaunchMethodGetContent(Uri url, MOBLComponentLaunchHtmlContentInterface.LaunchHtmlCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		MOBLLaunchableComponentInterface instance = component.launchedInstance();
		if (instance instanceof MOBLComponentLaunchHtmlContentInterface) {
			((MOBLComponentLaunchHtmlContentInterface) instance).getHtmlContentForURL(url, callback);
		} else {
			callback.onError("Component " + component.identifier() + " cannot give the content of " + url);
		}
	}
}
