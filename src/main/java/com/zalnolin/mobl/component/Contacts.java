/*
 * Connects a component record to the host's searchable-component interface by opening
 * ContactsActivity on a folder path for that component. initWithComponent must run before either
 * load callback: it saves the component and activity and derives componentPath, which buildIntent
 * later reads. componentDidLoad and componentDidLoadWithURL start the same intent, and the URL
 * variant adds the Uri as an extra.
 */
package com.zalnolin.mobl.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.MOBLLaunchableComponentInterface;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.MOBLSearchableComponentInterface;

import java.util.HashMap;
import java.util.Map;

import org.zalvatec.component.contacts.ContactsActivity;

public class Contacts implements MOBLSearchableComponentInterface {
	
	private MOBLComponent component;
	private Activity launchingActivity;
	/**
	 * Set only in initWithComponent, so a later change to the component's identifier does not show
	 * up here until initWithComponent runs again.
	 */
	private String componentPath;

	public void setOperationMode(
			MOBLLaunchableComponentInterface.ComponentOperationMode operationMode) {
	}

	public MOBLSearchableComponentInterface initWithComponent(MOBLComponent component, Activity activity) {
		this.component = component;
		this.launchingActivity = activity;
		// Joins the documents directory and the identifier with a slash, e.g. "/docs" and "c42"
		// give "/docs/c42"; the identifier is read at this moment.
		componentPath = MOBL.pathForDocuments() + "/" + component.identifier();
		return this;
	}

	public void componentDidLoadWithURL(Uri url) {
		Intent intent = buildIntent();
		intent.putExtra("url", url);
		launchingActivity.startActivity(intent);
	}

	public void componentDidLoadWithBookmark(MOBLBookmark bookmark) {

	}

	public void componentDidLoadWithSearchResult(MOBLSearchResult searchResult) {

	}

	public void applicationDidBecomeActive() {

	}

	public Map componentCapabilities() {
		// Builds a new empty map on each call, so callers can change it without affecting one
		// another.
		return new HashMap();
	}

	public void componentWasUpdatedByComponentManager(
			MOBLComponentManager componentManager) {

	}

	public void componentWillUnload() {

	}

	public void beginSearchWithSearchTerm(MOBLSearchTerm searchTerm) {

	}

	public void endSearch() {

	}

	public MOBLSearchResult pumpSearchResult() {
		return null;
	}

	public void componentWasAddedToComponentManager(
			MOBLComponentManager componentManager) {

	}

	public String titleForNotificationViewButton() {
		return "FIXME";
	}

	public void processRemoteNotification(Map notificationInfo) {

	}

	public void openURL(Uri url) {

	}

	public void componentDidLoad() {
		Intent intent = buildIntent();
		launchingActivity.startActivity(intent);
	}

	/**
	 * The activity gets the folder path from init under "path" and the current identifier under
	 * "UniqueID"; no name or bundle URL is passed.
	 */
	private Intent buildIntent() {
		Intent intent = new Intent(launchingActivity, ContactsActivity.class);
		intent.putExtra("path", componentPath);
		intent.putExtra("UniqueID", component.identifier());
		return intent;
	}

}
