package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import java.util.Map;

/**
 * The principal class of a launchable component (NSPrincipalClass, in com.zalnolin.mobl.component)
 * implements this. The host creates it with the no-argument constructor, calls initWithComponent,
 * sets the operation mode, and then one of the componentDidLoad* methods opens the component.
 */
public interface MOBLLaunchableComponentInterface {

	enum ComponentOperationMode {
		ComponentOperationModeUnrestricted,
		ComponentOperationModePartiallyRestricted,
		ComponentOperationModeFullyRestricted
	}

	MOBLLaunchableComponentInterface initWithComponent(MOBLComponent component, Activity activity);

	void applicationDidBecomeActive();

	void componentWillUnload();

	void componentWasAddedToComponentManager(MOBLComponentManager componentManager);

	void componentWasUpdatedByComponentManager(MOBLComponentManager componentManager);

	void componentDidLoad();

	void componentDidLoadWithURL(Uri url);

	void componentDidLoadWithBookmark(MOBLBookmark bookmark);

	void componentDidLoadWithSearchResult(MOBLSearchResult searchResult);

	Map componentCapabilities();

	String titleForNotificationViewButton();

	void processRemoteNotification(Map notification);

	void setOperationMode(ComponentOperationMode mode);

	void openURL(Uri url);
}
