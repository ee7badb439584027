/*
 * A launch method that keeps one search result and, when the launch is finalized, asks the
 * launched instance to open there.
 */
package com.zalnolin.mobl;

/**
 * Opens the component at one of its search results.
 */
public class MOBLComponentLaunchMethodSearchResult implements MOBLComponentLaunchMethod {

	/**
	 * Kept unchanged from construction to launch; where it opens is up to the component's
	 * componentDidLoadWithSearchResult.
	 */
	private final MOBLSearchResult searchResult;

	public MOBLComponentLaunchMethodSearchResult(MOBLSearchResult searchResult) {
		this.searchResult = searchResult;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		component.launchedInstance().componentDidLoadWithSearchResult(searchResult);
	}
}
