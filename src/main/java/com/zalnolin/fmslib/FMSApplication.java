package com.zalnolin.fmslib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;

/**
 * Base application: the process singleton, the global context and the log tag. It also tells
 * FMSActivity which activity is in the foreground.
 */
public class FMSApplication extends Application {

	public static String APP_LOG_TAG = "FMSApplication";

	private static FMSApplication instance;

	public static FMSApplication getInstance() {
		return instance;
	}

	public static Context appContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {
				FMSActivity.setForegroundActivity(activity);
			}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {
				FMSActivity.clearForegroundActivity(activity);
			}
		});
	}

	/** The application id the kill switch is asked about: the package name. */
	public String getAppId() {
		return getPackageName();
	}

	public void setAppLogTag(String tag) {
		APP_LOG_TAG = tag;
	}

	/** The feedback form shown by FMSPromptForFeedbackActivity; apps return their own form. */
	public FMSEnterFeedbackDialogFragment getEnterFeedbackDialogFragment() {
		return new FMSEnterFeedbackDialogFragment();
	}

	public String getApplicationFLAVOR() {
		return "";
	}
}
