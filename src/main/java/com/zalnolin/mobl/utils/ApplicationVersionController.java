/*
 * Stores the running app's version code as a string in its own preferences file on each call to
 * initApplicationVersionController.
 */
package com.zalnolin.mobl.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalnolin.fmslib.FMSPreferences;

/**
 * Records, at each start, the version code of the app that runs.
 */
public class ApplicationVersionController {

	private static final String kPreferences = "ApplicationVersionController";
	private static final String kVersionCode = "versionCode";
	private static ApplicationVersionController instance;

	/**
	 * Lazily creates one shared instance; synchronized keeps two threads from each creating one.
	 */
	public static synchronized ApplicationVersionController getInstance() {
		if (instance == null) {
			instance = new ApplicationVersionController();
		}
		return instance;
	}

	public void initApplicationVersionController(Context context) {
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			FMSPreferences.setPreferenceString(kPreferences, kVersionCode, String.valueOf(versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, the error is only printed and any stored code stays as
			// it was.
			e.printStackTrace();
		}
	}
}
