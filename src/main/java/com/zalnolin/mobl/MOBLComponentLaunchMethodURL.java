/*
 * Keeps a URL from construction and passes it to the launched instance's componentDidLoadWithURL,
 * so the component opens at that address.
 */
package com.zalnolin.mobl;

import android.net.Uri;

/**
 * Opens the component at the given URL.
 */
public class MOBLComponentLaunchMethodURL implements MOBLComponentLaunchMethod {

	private final Uri url;

	public MOBLComponentLaunchMethodURL(Uri url) {
		this.url = url;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		component.launchedInstance().componentDidLoadWithURL(url);
	}
}
