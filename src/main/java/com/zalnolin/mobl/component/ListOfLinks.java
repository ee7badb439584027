/*
 * Launches a link-list screen for a component and picks the activity and its colour settings by
 * device class. initWithComponent stores the component and activity. componentDidLoad then reads
 * keys from the component bundle's info dictionary, resolves the list URL for the current server
 * mode, packs everything into intent extras and starts the activity. Of the load callbacks, only
 * componentDidLoad starts anything.
 */
package com.zalnolin.mobl.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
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

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.weblist.activity.WebMasterListActivity;
import org.zalvatec.component.weblist.activity.Web_list;
import org.zalvatec.component.weblist.bll.Web_list_Manager;

public class ListOfLinks implements MOBLSearchableComponentInterface {
	
	private MOBLComponent component;
	private Activity launchingActivity;

	public void setOperationMode(MOBLLaunchableComponentInterface.ComponentOperationMode operationMode) {
	}

	public MOBLSearchableComponentInterface initWithComponent(MOBLComponent component, Activity activity) {
		this.component = component;
		this.launchingActivity = activity;
		return this;
	}

	public void componentDidLoadWithURL(Uri url) {

	}

	public void componentDidLoadWithBookmark(MOBLBookmark bookmark) {

	}

	public void componentDidLoadWithSearchResult(MOBLSearchResult searchResult) {

	}

	public void applicationDidBecomeActive() {

	}

	public Map componentCapabilities() {
		return new HashMap();
	}

	public void componentWasUpdatedByComponentManager(MOBLComponentManager componentManager) {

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

	public void componentWasAddedToComponentManager(MOBLComponentManager componentManager) {

	}

	public String titleForNotificationViewButton() {
		return "FIXME";
	}

	public void processRemoteNotification(Map notificationInfo) {

	}

	public void openURL(Uri url) {

	}

	public void componentDidLoad() {
		// The device class decides both the target activity and which set of info-dictionary keys
		// is read; any class other than tablet takes the phone path.
		MOBL.DeviceClass dc = MOBL.deviceClass();
		MOBL.screenDensity();
		Intent intent;
		String listBGColor;
		String listTextColor;
		
		if (dc == MOBL.DeviceClass.DeviceClassTablet){
			intent = new Intent(launchingActivity, WebMasterListActivity.class);
			listBGColor = component.bundle().stringForInfoDictionaryKey("LOL-iPadListBackground");
			listTextColor = component.bundle().stringForInfoDictionaryKey("LOL-iPadListTextColor");
		} else {
			intent = new Intent(launchingActivity, Web_list.class);
			listBGColor = component.bundle().stringForInfoDictionaryKey("LOL-iPhoneListBackground");
			listTextColor = component.bundle().stringForInfoDictionaryKey("LOL-iPhoneListTextColor");
			// Only the phone list gets a listMode extra; the tablet master-list intent is sent
			// without one.
			intent.putExtra("listMode", component.bundle().integerForInfoDictionaryKey("LOL-iPhoneListMode"));
		}
		
		// The cast throws if the entry is not a Dict. When the key is absent, no LOL-URL extra is
		// added and the activity starts without one.
		Dict lolUrl = (Dict)component.bundle().objectForInfoDictionaryKey("LOL-URL");
		if (lolUrl != null) {
			// Debug server mode uses the QA list URL, otherwise production
			String baseUrl = "";
			// The check uses equals, which is case-sensitive, so only exactly "Debug" selects the
			// "qa" configuration; any other mode string, e.g. "Release", falls through to
			// "production".
			if (AbsTargetFactory.getAbsInstance().getDelegateActions().getServerModeState(FMSApplication.appContext()).equals("Debug")){
				baseUrl = lolUrl.getConfiguration("qa").getValue();
			} else {
				baseUrl = lolUrl.getConfiguration("production").getValue();
			}
			intent.putExtra("LOL-URL", baseUrl);
		}
		// Colours are parsed after the branch, so both device paths convert their info-dictionary
		// strings the same way.
		intent.putExtra("colorBG", MOBL.parseColor(listBGColor));
		intent.putExtra("colorText", MOBL.parseColor(listTextColor));
		intent.putExtra("UniqueID", component.identifier());
		intent.putExtra("componentName", component.name());
		intent.putExtra("componentURL", component.bundleURL().toString());
		// The rewriter value is passed on as the raw info-dictionary string, without parsing.
		intent.putExtra("LOL-URLRewriter", component.bundle().stringForInfoDictionaryKey("LOL-URLRewriter"));
		// destroy runs before startActivity, so whatever Web_list_Manager tears down is gone
		// before the new list activity is created.
		Web_list_Manager.destroy();
		launchingActivity.startActivity(intent);
	}

}
