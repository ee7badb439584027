/*
 * Adapts a component record to the host's searchable-component interface by starting the
 * Immunisation activity. initWithComponent must run first, because it stores the component and the
 * launching activity that buildIntent and both load callbacks dereference. componentDidLoad and
 * componentDidLoadWithURL share buildIntent, so both launches carry the same identifier, name and
 * bundle URL extras, and the URL variant also adds the Uri.
 */
package com.zalnolin.mobl.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.MOBLLaunchableComponentInterface;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.MOBLSearchableComponentInterface;

import java.util.HashMap;
import java.util.Map;

import org.zalvatec.component.immunizations.comp.immunisation_component.Immunisation;

public class ACOGImmunizations implements MOBLSearchableComponentInterface {
	
	private MOBLComponent component;
	private Activity launchingActivity;
	
	public void setOperationMode(
			MOBLLaunchableComponentInterface.ComponentOperationMode operationMode) {
	}

	/**
	 * Returns this so initialisation can be chained onto construction; calling it again replaces
	 * both stored references, and later launches use the newer pair.
	 */
	public MOBLSearchableComponentInterface initWithComponent(MOBLComponent component, Activity activity) {
		this.component = component;
		this.launchingActivity = activity;
		
		return this;
	}

	public void componentDidLoadWithURL(Uri url) {
		Intent intent = buildIntent();
		// The Uri is Parcelable, so it goes into the intent as is under "url", next to the extras
		// that buildIntent already set.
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
		// Builds a new empty map on each call, so a caller that changes the result does not affect
		// later calls.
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
	 * Builds an explicit intent for Immunisation from the stored component; bundleURL().toString()
	 * turns the bundle location into a string extra, and a null bundle URL throws here before any
	 * activity starts.
	 */
	private Intent buildIntent() {
		Intent intent = new Intent(launchingActivity, Immunisation.class);
		intent.putExtra("UniqueID", component.identifier());
		intent.putExtra("componentName", component.name());
		intent.putExtra("componentURL", component.bundleURL().toString());
		return intent;
	}

}
