/*
 * A launchable component whose implementation is its own bundle. Its lifecycle, notification and
 * URL hooks do nothing. Search is handed to a fresh instance of the principal class, kept in
 * searchInstance across beginSearchWithSearchTerm, pumpSearchResult and endSearch, which must be
 * called in that order.
 */
package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import java.util.Map;

public class MOBLCustomComponent extends MOBLLaunchableComponent implements MOBLSearchableComponentInterface {

	private MOBLSearchableComponentInterface searchInstance;

	@Override
	public MOBLBundle implementationBundle() {
		// The component's own bundle serves as its implementation bundle.
		return bundle();
	}


	@Override
	public MOBLLaunchableComponentInterface initWithComponent(
			MOBLComponent component, Activity activity) {
		return null;
	}

	@Override
	public void applicationDidBecomeActive() {
	}


	@Override
	public void componentWillUnload() {
	}


	@Override
	public void componentWasAddedToComponentManager(MOBLComponentManager componentManager) {
	}


	@Override
	public void componentWasUpdatedByComponentManager(
			MOBLComponentManager componentManager) {
	}


	@Override
	public void componentDidLoad() {
	}


	@Override
	public void componentDidLoadWithURL(Uri url) {
	}


	@Override
	public void componentDidLoadWithBookmark(MOBLBookmark bookmark) {
	}


	@Override
	public void componentDidLoadWithSearchResult(MOBLSearchResult searchResult) {
	}

	@Override
	public void beginSearchWithSearchTerm(MOBLSearchTerm searchTerm) {
		// Delegate the search to a new instance of the principal class.
		try {
			// Each call builds a new delegate and replaces any earlier one; the delegate gets no
			// activity because searching needs none.
			searchInstance = (MOBLSearchableComponentInterface) this.principalClass().newInstance();
			searchInstance.initWithComponent(this, null);
			searchInstance.beginSearchWithSearchTerm(searchTerm);
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing the delegate on failure makes pumpSearchResult return null and endSearch do
			// nothing.
			searchInstance = null;
		}

	}

	@Override
	public MOBLSearchResult pumpSearchResult() {
		MOBLSearchResult ret = null;

		if (searchInstance != null) {
			// Results come only from the delegate, so before a search begins this returns null.
			ret = searchInstance.pumpSearchResult();
		}

		return ret;
	}

	@Override
	public void endSearch() {
		if (searchInstance != null) {
			searchInstance.endSearch();
			// Once the delegate is dropped, later pumps return null until the next
			// beginSearchWithSearchTerm.
			searchInstance = null;
		}
	}

	@Override
	public Map componentCapabilities() {
		return null;
	}


	@Override
	public String titleForNotificationViewButton() {
		return null;
	}


	@Override
	public void processRemoteNotification(Map notification) {
	}


	@Override
	public void setOperationMode(MOBLLaunchableComponentInterface.ComponentOperationMode mode) {
	}


	@Override
	public void openURL(Uri url) {
	}

}
