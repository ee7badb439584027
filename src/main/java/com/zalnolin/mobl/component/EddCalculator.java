/*
 * Connects a component record to the host's searchable-component interface by starting
 * EddCalculatorLauncherActivity. initWithComponent stores the component and the launching
 * activity. Both must be set before componentDidLoad or componentDidLoadWithURL runs, because both
 * build their intent from them. The launch intent carries only the component identifier, plus the
 * Uri when the component is loaded through a URL.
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

import org.zalvatec.component.eddcalculator.activity.EddCalculatorLauncherActivity;

public class EddCalculator implements MOBLSearchableComponentInterface {
	
	private MOBLComponent component;
	private Activity launchingActivity;
	private String componentPath;

	/**
	 * Returns this for chaining; calling it again replaces the stored component and activity, so
	 * later launches use the newest pair.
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

		// buildIntent runs first, so the "url" extra is added to an intent that already holds the
		// identifier.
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
		// Builds a new empty map on each call, so a caller that changes the result does not affect
		// later calls.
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
		// Without an earlier initWithComponent the stored fields are null, and buildIntent fails
		// before startActivity is reached.
		Intent intent = buildIntent();
		launchingActivity.startActivity(intent);
	}

	/**
	 * Explicit intent for the launcher activity; the identifier is read from the component at
	 * launch time, not cached during init.
	 */
	private Intent buildIntent() {
		Intent intent = new Intent(launchingActivity, EddCalculatorLauncherActivity.class);
		intent.putExtra("UniqueID", component.identifier());
		return intent;
	}

}
