package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import java.util.Map;

/**
 * What a component needs from the host while it launches: the activity it launches from, and the
 * screens the host shows on its behalf.
 */
public interface MOBLComponentLoaderInterface {

	void alertUserAboutTrialComponent(MOBLComponent component, LaunchCompletion completion);

	void launchURL(MOBLURLComponentURL url, MOBLComponent component, LaunchCompletion completion, Map<String, Object> launchContext);

	void installComponentViewController(MOBLComponent component, LaunchCompletion completion, Map<String, Object> launchContext);

	void uninstallComponentViewController(MOBLComponent component, Map<String, Object> launchContext);

	void presentInformationForComponent(MOBLComponent component, Uri url, LaunchCompletion completion);

	void presentViewController();

	void presentPromptForFeedback(Uri uri);

	Activity launchingActivity();
}
