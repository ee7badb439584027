/*
 * Launches a component whose targets are URLs read from its bundle's info dictionary. urls()
 * builds the candidate list from the Android-specific descriptions key, then the general
 * descriptions key, then a single URL key wrapped as a one-entry list. finalLaunchStep picks the
 * first candidate that the system can open or a web view can display. Web-view URLs go through the
 * loader; the others open by an ACTION_VIEW intent, behind a confirmation alert when both title
 * and message exist.
 */
package com.zalnolin.mobl;

import android.content.Intent;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionHandler;
import com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSAlertController.FMSAlertControllerStyle;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.False;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;

public class MOBLURLComponent extends MOBLComponent {
	
	private static final String kComponentURL = "MOBL-ComponentURL";
	private static final String kShouldPreserveSessionCookies = "MOBL-ShouldPreserveSessionCookies";
	private static final String kComponentURLDescriptions = "MOBL-ComponentURLDescriptions";
	private static final String kComponentURLDescriptionsAndroid = "MOBL-ComponentURLDescriptions~android";
	
	/**
	 * When the key is absent this returns true; a present key is read as a boolean.
	 */
	public boolean shouldPreserveSessionCookiesForURLComponent() {
		if (bundle().objectForInfoDictionaryKey(kShouldPreserveSessionCookies) != null) {
			return bundle().booleanForInfoDictionaryKey(kShouldPreserveSessionCookies);
		} 
		else return true;
	}
	
	Array urls() {
		Array ret = (Array) bundle().objectForInfoDictionaryKey(kComponentURLDescriptionsAndroid);
		if (ret == null) ret = (Array) bundle().objectForInfoDictionaryKey(kComponentURLDescriptions);
		if (ret == null) {
			// The single-URL key becomes a one-entry list whose "url" holds that value, with
			// confirmation title and message copied when present.
			PListObject onlyUrl = (PListObject) bundle().objectForInfoDictionaryKey(kComponentURL);
			if (onlyUrl != null) {
				Dict url = new Dict();
				url.putConfig("url", onlyUrl);

				PListObject launchConfirmationMessage = bundle().objectForInfoDictionaryKey("Launch Confirmation Message");
				if(launchConfirmationMessage != null) {
					url.putConfig("confirm-message", launchConfirmationMessage);
				}

				PListObject launchConfirmationTitle = bundle().objectForInfoDictionaryKey("Launch Confirmation Title");
				if(launchConfirmationTitle != null) {
					url.putConfig("confirm-title", launchConfirmationTitle);
				}
				// The built entry sets force-external to false, so a displayable URL can go to the
				// web view.
				url.putConfig("force-external", new False());
				ret = new Array(1);
				ret.add(url);
			}
		}
		return ret;
	}
	
	/**
	 * Each call rebuilds the list, so a single-URL entry is a fresh object every time.
	 */
	int urlCount() {
		Array urls = urls();
		return (urls == null) ? 0 : urls.size();
	}
	
	MOBLURLComponentURL urlAtIndex(int i) {
		// An index at or beyond the count gives null instead of reading the list.
		return (i < urlCount()) ? new MOBLURLComponentURL((Dict) urls().get(i), this) : null;
	}
	
    void launchInExternalViewer(MOBLURLComponentURL url) {
    	if(url != null) {
    		Intent launchIntent = new Intent(Intent.ACTION_VIEW);
    		launchIntent.setData(url.url());
   		
    		FMSApplication.appContext().startActivity(launchIntent);
    		
    		// After the intent is started, the launch completion gets the not-unlaunchable reason
    		// on a new thread rather than on the caller's thread.
    		Thread externalURLLaunchThread = new Thread(new Runnable() {
    			@Override
    			public void run() {
    				launchCompletion.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
    			}
    		});
    		externalURLLaunchThread.start();
		}
    }
    
    MOBLURLComponentURL firstLaunchableURL() {
    	MOBLURLComponentURL firstLaunchableURL = null;
    	for (int i = 0; i < urlCount(); i++) {
    		firstLaunchableURL = urlAtIndex(i);
    		Uri urlToAttempt = firstLaunchableURL.url();
    		
    		// An openable URL is taken at once; otherwise it qualifies only when not forced
    		// external and displayable in a web view.
    		if(MOBL.canOpenURL(urlToAttempt)) {
    			//If we can launch it, use it!
    			break;
    		} else if(!firstLaunchableURL.forceExternalViewer() && MOBL.isURLDisplayableInWebview(urlToAttempt)) {
    			//If it's not external, we can display it, use it.
    			break;
    		}
    		// Cleared so that a loop that finds no match returns null.
    		firstLaunchableURL = null;    		
    	}
    	
    	return firstLaunchableURL;
    }

    private void confirmExternalURLAndLaunch(MOBLURLComponentURL url) {
    	final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(url.url());
		// Captured as final locals for use inside the UI-thread runnable and the alert handler.
		final MOBLComponentLoaderInterface finalLoader = loader;
		final String launchConfirmationTitle = url.launchConfirmationTitle();
		final String launchConfirmationMessage = url.launchConfirmationMessage();
		// The alert needs both strings; if either is missing, the intent starts immediately.
		if(launchConfirmationTitle != null && launchConfirmationMessage != null) {
			loader.launchingActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FMSAlertController confirmLaunchAlert = new FMSAlertController(finalLoader.launchingActivity(), launchConfirmationTitle, launchConfirmationMessage, FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
					FMSAlertAction launchAction = new FMSAlertAction(R.string.url_component_open, FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertActionHandler() {
						@Override
						public void handler(FMSAlertAction action) {
							finalLoader.launchingActivity().startActivity(i);
						}
					});
					confirmLaunchAlert.addAction(launchAction);
					// Cancel has no handler, so dismissing the alert starts nothing.
					FMSAlertAction cancelAction = new FMSAlertAction(R.string.url_component_dont_open, FMSAlertActionStyle.FMSAlertActionStyleCancel, null);								
					confirmLaunchAlert.addAction(cancelAction);
					confirmLaunchAlert.show();
				}
			});
		} else {					
			loader.launchingActivity().startActivity(i);
		}
    }
    
    @Override
    void finalLaunchStep() {
    	MOBLURLComponentURL url = firstLaunchableURL();
    	if (url != null) {
    		Uri launchedUrl = url.url();
    		// This repeats the web-view test from firstLaunchableURL, so a URL chosen only because
    		// it is openable goes to the intent branch.
    		if (MOBL.isURLDisplayableInWebview(launchedUrl) && !url.forceExternalViewer()) {
    			shouldPreserveSessionCookiesForURLComponent();
    			loader.launchURL(url, this, launchCompletion, null);
    		}
    		else {
    			// The intent is shown or started first; this component's launch then ends through
    			// abortLaunchWithReason with the reason that marks no failure.
    			confirmExternalURLAndLaunch(url);
    			abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
    		}
    	}
    	else {
    		// No candidate qualified, which includes a bundle with none of the URL keys.
    		abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableBecauseOfOtherError);
    	}
    }
}
