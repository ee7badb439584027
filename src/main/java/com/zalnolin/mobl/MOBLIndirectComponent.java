/*
 * A component that points at another component named in its Info dictionary and uses that
 * component's bundle as its implementation. The target is found lazily through the component
 * manager from BaseTargetFactory and then cached. updateInformationFromBundle must run first,
 * because it sets the identifier that target() looks up. Search is handed to a fresh instance of
 * the principal class, as in the custom component, and the other hooks do nothing.
 */
package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.Map;

public class MOBLIndirectComponent extends MOBLLaunchableComponent implements MOBLSearchableComponentInterface {
	
	private MOBLSearchableComponentInterface searchInstance;

	private String targetIdentifier;
	/**
	 * Info dictionary key whose value is the identifier of the component being pointed at.
	 */
	private static final String kTargetComponentID = "PDAV-TargetComponent";

	/**
	 * Once set, this is never refreshed, so a target that the manager later replaces stays the old
	 * object here.
	 */
	private MOBLComponent target;
	
	public MOBLComponent target() {
		if (target == null) {
			// An unknown identifier gives null, which is not cached, so the lookup runs again on
			// the next call.
			target = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(targetIdentifier);
		}
		
		return target;
	}
	
	@Override
	public void updateInformationFromBundle(MOBLBundle bundle, ComponentLocation location) {
		// The base fields are filled first, then the target identifier is read from the same
		// bundle.
		super.updateInformationFromBundle(bundle, location);
		
		targetIdentifier = bundle.stringForInfoDictionaryKey(kTargetComponentID);
	}
	
	@Override
	public MOBLBundle implementationBundle() {
		MOBLComponent resolved = target();
		// While no target resolves, there is no implementation bundle.
		return resolved != null ? resolved.bundle() : null;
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
    		// Each call builds a new delegate from this component's principal class and replaces
    		// any earlier one.
    		searchInstance = (MOBLSearchableComponentInterface) this.principalClass().newInstance();
    		searchInstance.initWithComponent(this, null);
    		searchInstance.beginSearchWithSearchTerm(searchTerm);
    	} catch (Exception e) {
    		// The failure is not logged; the null delegate makes later pumps return null.
    		searchInstance = null;
    	}

    }

    @Override
    public MOBLSearchResult pumpSearchResult() {
    	MOBLSearchResult ret = null;
    	
    	if (searchInstance != null) {
    		// Results come only from the delegate started by the last successful
    		// beginSearchWithSearchTerm.
    		ret = searchInstance.pumpSearchResult();
    	}
    	
    	return ret;
    }

    @Override
    public void endSearch() {
    	if (searchInstance != null) {
    		searchInstance.endSearch();
    		// Dropping the delegate ends the search, so a later pump returns null.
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
