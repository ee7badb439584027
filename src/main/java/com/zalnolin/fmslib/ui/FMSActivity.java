package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Base activity of the app. The class also knows the activity in the foreground: the last one
 * resumed (FMSApplication tells it about every activity) until it is destroyed.
 */
public class FMSActivity extends AppCompatActivity {

	private static WeakReference<Activity> foreground = new WeakReference<Activity>(null);

	public static Activity foregroundActivity() {
		return foreground.get();
	}

	public static void setForegroundActivity(Activity activity) {
		foreground = new WeakReference<Activity>(activity);
	}

	public static void clearForegroundActivity(Activity activity) {
		if (foreground.get() == activity) {
			foreground = new WeakReference<Activity>(null);
		}
	}
}
