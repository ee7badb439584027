/*
 * Adapts a component record to the host's searchable-component interface by starting
 * IDLauncherActivity. initWithComponent stores the component and the launching activity. Both load
 * callbacks need them, because each calls buildIntent and then startActivity on that activity.
 * Launches from componentDidLoad and componentDidLoadWithURL carry the same identifier, name and
 * bundle URL extras, and the URL path also carries the Uri.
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

import org.zalvatec.component.indicateddeliveries.activity.IDLauncherActivity;

public class IndicatedDeliveries implements MOBLSearchableComponentInterface {
	
	private MOBLComponent component;
	private Activity launchingActivity;
	private String componentPath;

	/**
	 * Returns this so the call can be chained; a second call replaces both stored references, and
	 * later launches use the newer component and activity.
	 */
	@Override
	public MOBLSearchableComponentInterface initWithComponent(MOBLComponent component, Activity activity) {
		this.component = component;
		this.launchingActivity = activity;
		return this;
	}

	@Override
	public void setOperationMode(MOBLLaunchableComponentInterface.ComponentOperationMode operationMode) {
	}

	@Override
	public void componentDidLoadWithURL(Uri url) {

		// The intent is built before the "url" extra is added, so the launched activity receives
		// the URL together with the component extras.
		Intent intent = buildIntent();
		intent.putExtra("url", url);
		launchingActivity.startActivity(intent);
	}

	@Override
	public void componentDidLoadWithBookmark(MOBLBookmark bookmark) {

	}

	@Override
	public void componentDidLoadWithSearchResult(MOBLSearchResult searchResult) {

	}

	@Override
	public void applicationDidBecomeActive() {

	}

	@Override
	public Map componentCapabilities() {
		// Builds a new empty map on each call, so callers can change it without affecting one
		// another.
		return new HashMap();
	}

	@Override
	public void componentWasUpdatedByComponentManager(MOBLComponentManager componentManager) {

	}

	@Override
	public void componentWillUnload() {

	}

	@Override
	public void beginSearchWithSearchTerm(MOBLSearchTerm searchTerm) {

	}

	@Override
	public void endSearch() {

	}

	@Override
	public MOBLSearchResult pumpSearchResult() {
		return null;
	}

	@Override
	public void componentWasAddedToComponentManager(MOBLComponentManager componentManager) {

	}

	@Override
	public String titleForNotificationViewButton() {
		return "FIXME";
	}

	@Override
	public void processRemoteNotification(Map notificationInfo) {

	}

	@Override
	public void openURL(Uri url) {

	}

	@Override
	public void componentDidLoad() {
		// Starts from the stored activity; if initWithComponent has not run, the null fields make
		// buildIntent throw first.
		Intent intent = buildIntent();
		launchingActivity.startActivity(intent);
	}

	/**
	 * Name and bundle URL are read from the component when the intent is built;
	 * bundleURL().toString() throws if the bundle URL is null, so no activity starts in that case.
	 */
	private Intent buildIntent() {
		Intent intent = new Intent(launchingActivity, IDLauncherActivity.class);
		intent.putExtra("UniqueID", component.identifier());
		intent.putExtra("componentName", component.name());
		intent.putExtra("componentURL", component.bundleURL().toString());
		return intent;
	}
}
